/*
 * Exercises the bridge's local media under Robolectric: getUserMedia with and without shadow
 * cameras, the file capturer that runs while the camera is muted or disabled, stream and track
 * bookkeeping, and full shutdown. Each test launches the activity and takes a fresh bridge from
 * it, registering any shadow cameras before that launch. Tests drive getUserMedia through gum,
 * which reads the resolved stream id and checks that every track it returns is live. cameraName
 * then reads which camera the capture controller holds, so a test can tell front from back after a
 * facingMode request or a switch.
 */
package com.mellera.lifesizecloud;

import static com.mellera.lifesizecloud.TestApp.field;
import static com.mellera.lifesizecloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.mellera.lifesizecloud.TestApp.RecordingPromise;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.mellera.lifesizecloud.reactNative.WebRTCSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

@RunWith(RobolectricTestRunner.class)
public class WebRTCMediaTest {

    private static final MediaStreamTrack.State LIVE = MediaStreamTrack.State.LIVE;
    private static final MediaStreamTrack.State ENDED = MediaStreamTrack.State.ENDED;

    /**
     * Adds a shadow camera with the given id and lens facing to the application's CameraManager,
     * so the camera lookup in the bridge sees it; these tests use id 0 as front and 1 as back.
     */
    static void camera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /** Resolves getUserMedia and returns the stream id followed by the ids of its live tracks. */
    static List<String> gum(WebRTCBridge b, JavaOnlyMap constraints) {
        RecordingPromise p = new RecordingPromise();
        b.getUserMedia(constraints, p);
        List<String> ids = new ArrayList<>();
        // The promise resolves to an array whose first entry is the new stream id; the track ids
        // come from the bridge's stream map, not from that array.
        ids.add(((ReadableArray) p.value).getString(0));
        MediaStream stream = b.localMediaStreams.get(ids.get(0));
        // Audio ids come before video ids, so for audio plus video the list reads stream, audio,
        // video; with no video track it has only two entries.
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            // Any returned track that is not live fails the calling test here.
            assertEquals(LIVE, track.state());
            ids.add(track.id());
        }
        return ids;
    }

    static String cameraName(WebRTCBridge b) throws Exception {
        // Follows the chain of field names passed to TestApp.field down to the current capturer's
        // camera name.
        return (String) field(b, "mGetUserMediaImpl", "mVideoCaptureController", "mVideoCapturer", "cameraName");
    }

    private static WebRTCBridge bridge() {
        return TestApp.module(TestApp.launch().get(), WebRTCBridge.class);
    }

    /**
     * Camera 0 faces front and is picked for plain video true, giving stream, audio and video ids;
     * the second call asks for environment and the capturer moves to camera 1.
     */
    @Test // 17: audio and camera video; facingMode environment picks the back camera
    public void getUserMediaGivesAudioAndCameraTracks() throws Exception {
        camera("0", CameraCharacteristics.LENS_FACING_FRONT);
        camera("1", CameraCharacteristics.LENS_FACING_BACK);
        WebRTCBridge b = bridge();
        List<String> ids = gum(b, map("audio", true, "video", true));
        assertEquals(3, ids.size());
        MediaStream s = b.localMediaStreams.get(ids.get(0));
        // assertSame shows getLocalMediaStreamTrack returns the very track objects held in the
        // stream.
        assertSame(b.getLocalMediaStreamTrack(ids.get(1)), s.audioTracks.get(0));
        assertSame(b.getLocalMediaStreamTrack(ids.get(2)), s.videoTracks.get(0));
        assertEquals("0", cameraName(b));
        gum(b, map("audio", true, "video", map("facingMode", "environment")));
        assertEquals("1", cameraName(b));
    }

    @Test // 17: audio alone without a camera; the file capturer for a muted camera or video false
    public void getUserMediaWithoutCameraOrWithMutedCamera() {
        WebRTCBridge b = bridge();
        // With no camera registered, video true yields only the stream and audio ids, so no camera
        // track is made.
        assertEquals(2, gum(b, map("audio", true, "video", true)).size());
        // videoMuteMobile under mandatory gives a third, file-captured video track even without a
        // camera; stopFileCapture then ends that track.
        List<String> ids = gum(b, map("audio", true, "video", map("mandatory", map("videoMuteMobile", true))));
        assertEquals(3, ids.size());
        MediaStreamTrack file = b.getLocalMediaStreamTrack(ids.get(2));
        b.stopFileCapture();
        assertEquals(ENDED, file.state());
        // video false still gives three ids, so a file-captured video track is made here too.
        assertEquals(3, gum(b, map("audio", true, "video", false)).size());
    }

    @Test // 18: createMediaStream, track add, release, stop and stream release
    public void localStreamsAndTracks() {
        WebRTCBridge b = bridge();
        List<Object> got = new ArrayList<>();
        // The id comes back as the callback's first argument; a repeated id keeps the existing
        // stream, and an empty id gets a generated id of 36 hex digits and dashes.
        b.createMediaStream("s1", args -> got.add(args[0]));
        MediaStream s1 = b.localMediaStreams.get("s1");
        b.createMediaStream("s1", args -> got.add(args[0]));
        b.createMediaStream("", args -> got.add(args[0]));
        assertEquals("s1", got.get(0));
        assertEquals("s1", got.get(1));
        assertSame(s1, b.localMediaStreams.get("s1"));
        assertTrue(((String) got.get(2)).matches("[0-9a-f-]{36}"));
        assertTrue(b.localMediaStreams.containsKey(got.get(2)));

        // With video false the third id is the file-captured video track, which is added to s1
        // below.
        List<String> ids = gum(b, map("audio", true, "video", false));
        String audio = ids.get(1);
        String video = ids.get(2);
        b.mediaStreamTrackAdd("s1", audio);
        b.mediaStreamTrackAdd("s1", video);
        assertEquals(1, s1.audioTracks.size());
        assertEquals(1, s1.videoTracks.size());
        // Releasing takes the track out of the stream but keeps it in the bridge's track map;
        // stopping, below, ends the track and removes it from that map.
        b.mediaStreamTrackRelease("s1", audio);
        assertTrue(s1.audioTracks.isEmpty());
        assertTrue(b.localMediaStreamTracks.containsKey(audio));

        MediaStreamTrack track = b.getLocalMediaStreamTrack(video);
        b.mediaStreamTrackStop(video);
        assertEquals(ENDED, track.state());
        assertNull(b.getLocalMediaStreamTrack(video));

        // Connection 1 gets the gum stream's two tracks as senders; releasing the stream drops it
        // from the map and leaves every sender without a track.
        b.peerConnectionInit(map(), 1);
        b.peerConnectionAddStream(ids.get(0), 1);
        PeerConnection pc = b.getPeerConnectionObservers().get(1).getPeerConnection();
        assertEquals(2, pc.getSenders().size());
        b.mediaStreamRelease(ids.get(0));
        assertFalse(b.localMediaStreams.containsKey(ids.get(0)));
        for (RtpSender sender : pc.getSenders()) {
            assertNull(sender.track());
        }
    }

    @Test // 18: disabling the camera starts the file capturer and enabling stops it; switching cameras
    public void cameraEnableAndSwitch() throws Exception {
        camera("0", CameraCharacteristics.LENS_FACING_FRONT);
        camera("1", CameraCharacteristics.LENS_FACING_BACK);
        WebRTCBridge b = bridge();
        String cam = gum(b, map("video", true)).get(2);
        MediaStreamTrack camera = b.getLocalMediaStreamTrack(cam);
        MediaStreamTrack file = b.getLocalMediaStreamTrack(
                gum(b, map("video", map("mandatory", map("videoMuteMobile", true)))).get(2));
        // Off then on leaves the camera track live and enabled and the file track ended; the
        // second disable ends the camera track and makes the file track live again.
        b.mediaStreamTrackSetEnabled(cam, false);
        b.mediaStreamTrackSetEnabled(cam, true);
        assertTrue(camera.enabled());
        assertEquals(LIVE, camera.state());
        assertEquals(ENDED, file.state());
        b.mediaStreamTrackSetEnabled(cam, false);
        assertFalse(camera.enabled());
        assertEquals(ENDED, camera.state());
        assertEquals(LIVE, file.state());

        // After the switch the capturer holds the back camera, and a later getUserMedia keeps
        // camera 1 instead of going back to the front one.
        b.mediaStreamTrackSwitchCamera(cam);
        assertEquals("1", cameraName(b));
        gum(b, map("video", true));
        assertEquals("1", cameraName(b));
    }

    @Test // 23: shutdownPeerConnection stops audio and capturers, clears the views, closes the connections
    public void shutdownReleasesEverything() {
        camera("0", CameraCharacteristics.LENS_FACING_FRONT);
        MainActivity a = TestApp.launch().get();
        WebRTCBridge b = TestApp.module(a, WebRTCBridge.class);
        MediaStreamTrack camera = b.getLocalMediaStreamTrack(gum(b, map("video", true)).get(2));
        MediaStreamTrack file = b.getLocalMediaStreamTrack(gum(b, map("video", false)).get(2));
        // All three view slots are filled so that shutdown can be seen to clear them.
        a.setLocalVideoViewInstance(new WebRTCSurfaceView(a));
        a.setRemoteVideoViewInstance(new WebRTCSurfaceView(a));
        a.setPresentationVideoViewInstance(new WebRTCSurfaceView(a));
        b.peerConnectionInit(map(), 1);
        PeerConnection pc = b.getPeerConnectionObservers().get(1).getPeerConnection();
        AudioManager am = a.getSystemService(AudioManager.class);
        // setupAndroidAudio puts the AudioManager in communication mode; shutdown is expected to
        // return it to normal.
        b.setupAndroidAudio();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        b.shutdownPeerConnection();
        TestApp.idle();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(ENDED, camera.state());
        assertEquals(ENDED, file.state());
        assertNull(a.getLocalVideoViewInstance());
        assertNull(a.getRemoteVideoViewInstance());
        assertNull(a.getPresentationVideoViewInstance());
        assertEquals(PeerConnection.SignalingState.CLOSED, pc.signalingState());
        RecordingPromise offer = new RecordingPromise();
        // After shutdown, connection 1 no longer resolves, so createOffer rejects with the message
        // peerConnection is null.
        b.peerConnectionCreateOffer(1, map(), offer);
        assertEquals("peerConnection is null", offer.message);
    }
}
