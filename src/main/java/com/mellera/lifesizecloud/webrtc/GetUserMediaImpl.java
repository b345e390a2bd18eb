/*
 * Builds the local media for a JavaScript getUserMedia request using the peer connection factories
 * held by WebRTCBridge. getUserMedia creates an audio track and then asks getUserVideo for a video
 * track from one of three sources, chosen by the constraints: a file capturer, a screen capturer
 * or a camera capturer. Each setup creates a source and track, starts its capturer, and records a
 * TrackPrivate in mTracks under the track id. The stream and its tracks are also stored in the
 * bridge's localMediaStreams and localMediaStreamTracks maps, and the promise resolves with the
 * stream id and track descriptions. Later calls that take a track id switch, toggle or release
 * that track's capturer. Calls such as stopCamera or startScreenCapture act on the most recently
 * created controller of each kind.
 */
package com.mellera.lifesizecloud.webrtc;

import android.content.Context;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zennevik.mobile.core.utils.EglUtils;
import com.zennevik.mobile.core.utils.WebRTCUtils;
import com.zennevik.mobile.core.webrtc.FileCaptureController;
import com.zennevik.mobile.core.webrtc.VideoCaptureController;
import com.mellera.lifesizecloud.MainActivity;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import timber.log.Timber;

public class GetUserMediaImpl {

    /**
     * Static, so it holds the audio track most recently created by any instance, overwritten on
     * every getUserAudio call.
     */
    private static AudioTrack mLocalAudioTrack;

    /**
     * Chosen once in the constructor and handed to every VideoCaptureController this instance
     * creates.
     */
    private CameraEnumerator mCameraEnumerator;

    private final ReactApplicationContext reactContext;

    private final WebRTCBridge webRTCModule;

    private String TAG = WebRTCBridge.TAG;

    /**
     * Maps track id to TrackPrivate.
     */
    private final Map<String, TrackPrivate> mTracks = new HashMap<>();

    /**
     * Replaced by each setupVideoCapturer call, passed to file capturers by setupFileCapturer, and
     * freed by releaseSurfaceTextureHelper; the screen capturer gets its own helper that is not
     * kept here.
     */
    private SurfaceTextureHelper mSurfaceTextureHelper;

    /**
     * Each of the three fields is overwritten by the next setup of its kind, so an earlier
     * controller stays reachable only through its TrackPrivate in mTracks.
     */
    private ScreenCaptureController mScreenCaptureController;
    private VideoCaptureController mVideoCaptureController;
    private FileCaptureController mFileCaptureController;

    /**
     * Toggled by switchCamera; while true, setupVideoCapturer switches each new camera track once
     * so it opens on the camera last chosen rather than the default.
     */
    private Boolean cameraSwitched = false;

    /**
     * Pairs a track with its source and at most one capture controller; the constructor is picked
     * by the controller's static type, and audio tracks have none, so removeTrack only disposes
     * their source.
     */
    private static class TrackPrivate {
        private final MediaStreamTrack track;
        private final MediaSource mediaSource;
        private FileCaptureController fileCaptureController;
        private final ScreenCaptureController screenCaptureController;
        private final VideoCaptureController videoCaptureController;

        private TrackPrivate(MediaStreamTrack track,
                MediaSource mediaSource,
                VideoCaptureController videoCaptureController) {
            this.track = track;
            this.mediaSource = mediaSource;
            this.fileCaptureController = null;
            this.screenCaptureController = null;
            this.videoCaptureController = videoCaptureController;
        }

        private TrackPrivate(MediaStreamTrack track,
                MediaSource mediaSource,
                ScreenCaptureController screenCaptureController) {
            this.track = track;
            this.mediaSource = mediaSource;
            this.fileCaptureController = null;
            this.screenCaptureController = screenCaptureController;
            this.videoCaptureController = null;
        }

        private TrackPrivate(MediaStreamTrack track,
                MediaSource mediaSource,
                FileCaptureController fileCaptureController) {
            this.track = track;
            this.mediaSource = mediaSource;
            this.fileCaptureController = fileCaptureController;
            this.screenCaptureController = null;
            this.videoCaptureController = null;
        }

        private TrackPrivate(AudioTrack track, AudioSource mediaSource) {
            this.track = track;
            this.mediaSource = mediaSource;
            this.fileCaptureController = null;
            this.screenCaptureController = null;
            this.videoCaptureController = null;
        }
    }

    public GetUserMediaImpl(WebRTCBridge webRTCModule, ReactApplicationContext reactContext) {
        this.webRTCModule = webRTCModule;
        this.reactContext = reactContext;
        setCameraEnumerator(reactContext);
    }

    /**
     * With null constraints the source gets an empty MediaConstraints. A boolean "audio" value,
     * true or false, uses the defaults, and a map is parsed; an audio track is created in every
     * case.
     */
    private AudioTrack getUserAudio(ReadableMap constraints) {
        MediaConstraints audioConstraints = new MediaConstraints();
        if (constraints != null) {
            if (constraints.getType("audio") == ReadableType.Boolean) {
                WebRTCUtils.addDefaultAudioConstraints(audioConstraints);
            } else {
                ReadableMap audioConstraintsMap = constraints.getMap("audio");
                audioConstraints = WebRTCUtils.parseMediaConstraints(audioConstraintsMap);
            }
            Timber.d("getUserMedia(audio): %s", audioConstraints);
        }
        // This id is both the WebRTC track id and the mTracks key that later stop and toggle calls
        // use.
        String trackId = webRTCModule.getNextTrackUUID();
        PeerConnectionFactory pcFactory = webRTCModule.mFactory;
        AudioSource audioSource = pcFactory.createAudioSource(audioConstraints);
        AudioTrack audioTrack = pcFactory.createAudioTrack(trackId, audioSource);
        if (audioTrack == null) {
            Timber.e("getUserMedia audioTrack is null");
        }
        mTracks.put(trackId, new TrackPrivate(audioTrack, audioSource));
        mLocalAudioTrack = audioTrack;
        return audioTrack;
    }

    public void getUserMedia(ReadableMap constraints, Promise promise, MediaStream mediaStream) {
        // Slot 0 holds audio and slot 1 holds video. Slot 1 stays null when no camera capturer
        // could be made, and the loop skips it, so the stream then carries audio only.
        MediaStreamTrack[] tracks = new MediaStreamTrack[2];
        AudioTrack audioTrack = getUserAudio(constraints);
        tracks[0] = audioTrack;
        ZennevikVideoTrack zennevikVideoTrack = getUserVideo(constraints);
        // add video track only if it is not null
        if (zennevikVideoTrack != null) {
            tracks[1] = zennevikVideoTrack.track;
        }
        WritableArray trackInfos = Arguments.createArray();
        WritableArray successResult = Arguments.createArray();
        for (MediaStreamTrack track : tracks) {
            if (track == null) {
                continue;
            }
            String id = track.id();
            if (track instanceof AudioTrack) {
                mediaStream.addTrack((AudioTrack) track);
            } else {
                mediaStream.addTrack((VideoTrack) track);
            }
            Timber.d("getUserMedia mediaStream: %s", mediaStream);
            webRTCModule.localMediaStreamTracks.put(id, track);

            WritableMap trackInfo = Arguments.createMap();
            String kind = track.kind();

            trackInfo.putBoolean("enabled", track.enabled());
            trackInfo.putString("id", id);
            trackInfo.putString("kind", kind);
            // The label repeats the kind, so it is "audio" or "video".
            trackInfo.putString("label", kind);
            // Locale.ROOT keeps the lowercasing independent of the device language, so LIVE always
            // becomes "live".
            trackInfo.putString("readyState", track.state().toString().toLowerCase(Locale.ROOT));
            trackInfo.putBoolean("remote", false);

            trackInfos.pushMap(trackInfo);
        }

        String id = mediaStream.getId();
        Timber.d("Attaching MediaStream id: %s", id);
        webRTCModule.localMediaStreams.put(id, mediaStream);

        // The promise value is a two-element array: the stream id, then the array of track
        // descriptions built above.
        successResult.pushString(id);
        successResult.pushArray(trackInfos);

        // Sets WebRTC's native logging to print errors only.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);

        promise.resolve(successResult);
    }

    private void setCameraEnumerator(Context ctx) {
        // Camera2 is used where the device supports it. Otherwise Camera1 is created with
        // captureToTexture false, so frames are delivered in byte buffers instead of as textures.
        if (Camera2Enumerator.isSupported(ctx)) {
            Timber.d("Creating Camera2Enumerator");
            mCameraEnumerator = new Camera2Enumerator(ctx);
        } else {
            Timber.d("Creating Camera1Enumerator");
            boolean captureToTexture = false;
            mCameraEnumerator = new Camera1Enumerator(captureToTexture);
        }
    }

    /**
     * GetUserMedia implementation for video tracks
     */
    private ZennevikVideoTrack getUserVideo(ReadableMap constraints) {
        WebRTCBridge module = webRTCModule;
        PeerConnectionFactory pcFactory = module.mFactory;
        // The screen capturer is built on the bridge's separate screen-capture factory; the camera
        // and file paths use mFactory.
        PeerConnectionFactory pcFactoryScreenCapturer = module.mFactoryScreenCapturer;
        ReadableMap videoConstraintsMap = null;

        // Decision order for a video map: mandatory.videoMuteMobile true gives a file capturer.
        // Otherwise mandatory.chromeMediaSource equal to "desktop" gives a screen capturer.
        // Anything else, for example chromeMediaSource "screen", falls through to a camera
        // capturer with the map.
        if (constraints != null &&
                constraints.getType("video") == ReadableType.Map) {
            videoConstraintsMap = constraints.getMap("video");
            Timber.d("getUserMedia videoConstraintsMap: %s",
                    videoConstraintsMap);


            if (videoConstraintsMap.hasKey("mandatory") &&
                    videoConstraintsMap.getType("mandatory") == ReadableType.Map) {
                ReadableMap mandatoryMap = videoConstraintsMap.getMap("mandatory");

                if (mandatoryMap.hasKey("videoMuteMobile") &&
                        mandatoryMap.getBoolean("videoMuteMobile")) {
                    return setupFileCapturer(pcFactory, videoConstraintsMap);
                } else if (mandatoryMap.hasKey("chromeMediaSource")) {
                    // The three limits are read before the source is checked, so they are read
                    // even when chromeMediaSource is not "desktop".
                    int maxHeight = mandatoryMap.getInt("maxHeight");
                    int maxWidth = mandatoryMap.getInt("maxWidth");
                    int maxFrameRate = mandatoryMap.getInt("maxFrameRate");
                    String chromeMediaSource = mandatoryMap.getString("chromeMediaSource");
                    if (chromeMediaSource != null && chromeMediaSource.equals("desktop")) {
                        return setupScreenCapturer(pcFactoryScreenCapturer, maxHeight, maxWidth, maxFrameRate);
                    }
                }
            }

            return setupVideoCapturer(pcFactory, videoConstraintsMap);

        } else if (constraints != null &&
                constraints.getType("video") == ReadableType.Boolean &&
                !constraints.getBoolean("video")) {
            return setupFileCapturer(pcFactory, null);
        }

        // Reached for null constraints or "video": true; the camera is opened with a null
        // constraint map.
        return setupVideoCapturer(pcFactory, videoConstraintsMap);
    }

    private ZennevikVideoTrack setupScreenCapturer(PeerConnectionFactory pcFactory,
            int maxHeight,
            int maxWidth,
            int maxFrameRate) {
        MainActivity activity = webRTCModule.getMainActivity();
        DisplayMetrics metrics = new DisplayMetrics();

        // The real display metrics are only logged; the capture size comes from maxWidth and
        // maxHeight.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The two numbers are concatenated without a separator, so 1080 by 2400 logs as
        // "10802400".
        Timber.d("Screen dimensions found: " + metrics.widthPixels + metrics.heightPixels);

        mScreenCaptureController = new ScreenCaptureController(reactContext,
                activity,
                maxWidth,
                maxHeight,
                maxFrameRate);
        VideoCapturer videoCapturer = mScreenCaptureController.getScreenVideoCapturer();

        VideoSource videoSource = pcFactory.createVideoSource(videoCapturer.isScreencast());

        String trackId = webRTCModule.getNextTrackUUID();
        VideoTrack videoTrack = pcFactory.createVideoTrack(trackId, videoSource);

        ZennevikVideoTrack zennevikVideoTrack = new ZennevikVideoTrack(videoTrack);
        videoTrack.setEnabled(true);

        // The capturer gets a new SurfaceTextureHelper that is not stored in
        // mSurfaceTextureHelper, so releaseSurfaceTextureHelper does not free it.
        videoCapturer.initialize(
                SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext()),
                reactContext, videoSource.getCapturerObserver());
        // Stops the latest camera capture, then starts the controller created above.
        startScreenCapture();
        mTracks.put(trackId, new TrackPrivate(videoTrack, videoSource, mScreenCaptureController));

        return zennevikVideoTrack;
    }

    private ZennevikVideoTrack setupFileCapturer(PeerConnectionFactory pcFactory,
            ReadableMap videoConstraintsMap) {
        // The map may be null on the "video": false path; the controller receives it as is.
        mFileCaptureController = new FileCaptureController(videoConstraintsMap, reactContext);
        FileVideoCapturer videoCapturer = mFileCaptureController.getFileVideoCapturer();

        VideoSource videoSource = pcFactory.createVideoSource(videoCapturer.isScreencast());

        String trackId = webRTCModule.getNextTrackUUID();
        VideoTrack videoTrack = pcFactory.createVideoTrack(trackId, videoSource);

        ZennevikVideoTrack zennevikVideoTrack = new ZennevikVideoTrack(videoTrack);
        videoTrack.setEnabled(true);

        // Initialized with the shared helper field as last set by setupVideoCapturer, not a helper
        // of its own.
        videoCapturer.initialize(
                mSurfaceTextureHelper,
                reactContext, videoSource.getCapturerObserver());
        mFileCaptureController.startCapture();

        mTracks.put(trackId, new TrackPrivate(videoTrack, videoSource, mFileCaptureController));

        return zennevikVideoTrack;
    }

    private ZennevikVideoTrack setupVideoCapturer(PeerConnectionFactory pcFactory,
            ReadableMap videoConstraintsMap) {
        mVideoCaptureController =
                new VideoCaptureController(mCameraEnumerator, videoConstraintsMap);
        VideoCapturer videoCapturer = mVideoCaptureController.getVideoCapturer();

        // A controller with no capturer, for example on a device without a usable camera, yields
        // null, and getUserMedia returns audio only.
        if (videoCapturer == null) {
            Timber.e("videoCapturer is null");
            return null;
        }

        VideoSource videoSource = pcFactory.createVideoSource(videoCapturer.isScreencast());

        String trackId = webRTCModule.getNextTrackUUID();
        VideoTrack videoTrack = pcFactory.createVideoTrack(trackId, videoSource);

        ZennevikVideoTrack zennevikVideoTrack = new ZennevikVideoTrack(videoTrack);

        // Each camera setup assigns a new helper to the field, so only the newest one can be freed
        // through releaseSurfaceTextureHelper.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                EglUtils.getRootEglBaseContext());
        videoCapturer.initialize(mSurfaceTextureHelper,
                reactContext, videoSource.getCapturerObserver());

        mVideoCaptureController.startCapture();
        mTracks.put(trackId, new TrackPrivate(videoTrack, videoSource, mVideoCaptureController));

        // The lookup returns the TrackPrivate stored just above, so this reapplies an earlier user
        // switch to the new camera.
        if (cameraSwitched) {
            TrackPrivate trackPrivate = mTracks.get(trackId);
            if (trackPrivate != null &&
                    trackPrivate.videoCaptureController != null) {
                trackPrivate.videoCaptureController.switchCamera();
            }
        }

        return zennevikVideoTrack;
    }

    /**
     * Only camera tracks react. Enabling starts the camera and stops the latest file capturer;
     * disabling stops the camera and starts that file capturer, so the file feed takes over while
     * the camera is off. Unknown ids and screen or file tracks are ignored.
     */
    public void mediaStreamTrackSetVideoCaptureEnabled(String trackId, boolean enabled) {
        TrackPrivate videoTrack = mTracks.get(trackId);
        if (videoTrack != null &&
                videoTrack.videoCaptureController != null) {
            if (enabled) {
                videoTrack.videoCaptureController.startCapture();
                FileCaptureController fileCaptureController = mFileCaptureController;
                if (fileCaptureController != null) {
                    fileCaptureController.stopCapture();
                }
            } else {
                videoTrack.videoCaptureController.stopCapture();
                FileCaptureController fileCaptureController = mFileCaptureController;
                if (fileCaptureController != null) {
                    fileCaptureController.startCapture();
                }

            }

        }
    }

    /**
     * Returns null for an id that is not in mTracks, including one already removed.
     */
    MediaStreamTrack getTrack(String trackId) {
        TrackPrivate track = mTracks.get(trackId);
        return track == null ? null : track.track;
    }

    public void mediaStreamTrackStop(final String trackId) {
        MediaStreamTrack track = getTrack(trackId);

        if (track != null) {
            // Logs the track's enabled flag and state before it is released.
            Timber.d("Track: %s, %s",
                    track.enabled(), track.state());
        }
        removeTrack(trackId);
    }

    /**
     * Synchronized so two stops for the same id cannot both release it; the second finds no entry
     * and returns.
     */
    private synchronized void removeTrack(String trackId) {
        MediaStreamTrack track = getTrack(trackId);
        TrackPrivate privateTrack = mTracks.remove(trackId);

        // only live tracks have capturers and sources to release
        if (privateTrack == null ||
                track.state() != MediaStreamTrack.State.LIVE) {
            return;
        }

        VideoCaptureController videoCaptureController = privateTrack.videoCaptureController;
        if (videoCaptureController != null) {
            // A controller is disposed only when its stopCapture returns true; otherwise it is
            // left undisposed.
            if (videoCaptureController.stopCapture()) {
                videoCaptureController.dispose();
            }
        }

        FileCaptureController fileCaptureController = privateTrack.fileCaptureController;
        if (fileCaptureController != null) {
            if (fileCaptureController.stopCapture()) {
                // give the capturer a moment to stop before disposing it
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Timber.e(e, "Interrupted while waiting after stopCapture");
                }
                fileCaptureController.dispose();
                // Cleared so later enable and disable toggles no longer start or stop a disposed
                // capturer. A newer file capturer stays.
                if (mFileCaptureController == fileCaptureController) {
                    mFileCaptureController = null;
                }
            }
        }

        // Screen controllers follow the same stop-then-dispose rule as the camera and file
        // controllers.
        ScreenCaptureController screenCaptureController = privateTrack.screenCaptureController;
        if (screenCaptureController != null) {
            if (screenCaptureController.stopCapture()) {
                screenCaptureController.dispose();
            }
        }
        MediaSource source = privateTrack.mediaSource;
        // The source is disposed after its capturer has been stopped.
        source.dispose();
    }

    /**
     * The flag flips only for camera tracks, so later camera tracks open on the same side; for
     * example, two switches put it back to false.
     */
    public void switchCamera(String trackId) {
        TrackPrivate track = mTracks.get(trackId);
        if (track != null &&
                track.videoCaptureController != null) {
            cameraSwitched = !cameraSwitched;
            track.videoCaptureController.switchCamera();
        }
    }

    /**
     * Acts on the most recent camera controller whatever track it belongs to, and only stops it
     * without disposing it, so capture can be started again.
     */
    public void stopCamera() {
        VideoCaptureController videoCaptureController = mVideoCaptureController;
        if (videoCaptureController != null) {
            videoCaptureController.stopCapture();
        }
    }

    /**
     * Stops the latest file capturer without disposing it; removeTrack does the disposal.
     */
    public void stopFileCapture() {
        FileCaptureController fileCaptureController = mFileCaptureController;
        if (fileCaptureController != null) {
            fileCaptureController.stopCapture();
        }
    }

    /**
     * Called from setupScreenCapturer as well, so the camera is always stopped before screen
     * capture begins.
     */
    public void startScreenCapture() {
        VideoCaptureController videoCaptureController = mVideoCaptureController;
        if (videoCaptureController != null) {
            videoCaptureController.stopCapture();
        }

        ScreenCaptureController screenCaptureController = mScreenCaptureController;
        if (screenCaptureController != null) {
            screenCaptureController.startCapture();
        }
    }

    /**
     * Stops without disposing; the controller stays in mTracks until removeTrack.
     */
    public void stopScreenCapture() {
        ScreenCaptureController screenCaptureController = mScreenCaptureController;
        if (screenCaptureController != null) {
            screenCaptureController.stopCapture();
        }
    }

    public void releaseSurfaceTextureHelper() {
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            // Cleared after dispose, so a second call does nothing.
            mSurfaceTextureHelper = null;
        }
    }

    /**
     * Holds the created VideoTrack so getUserVideo can return null or a track; getUserMedia reads
     * its track field.
     */
    private static class ZennevikVideoTrack {
        public VideoTrack track;

        public ZennevikVideoTrack(VideoTrack videoTrack) {
            this.track = videoTrack;
        }
    }
}
