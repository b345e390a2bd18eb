/*
 * Exposes WebRTC to React Native JavaScript as a native module. At construction it builds two peer
 * connection factories: one for camera and audio calls, and one for screen-capture presentation.
 * It keeps local streams and tracks in maps keyed by string ids, and peer connection observers in
 * a sparse array keyed by the integer id that JavaScript chooses. Most bridge methods look up a
 * connection, stream or track by those ids, then either log and return (or reject the promise)
 * when the lookup fails, or forward to the WebRTC object; SDP and transceiver calls resolve with
 * serialized transceiver state. Host resume registers a telephony receiver and host destroy
 * removes it, while startWebRTC and setupAndroidAudio start audio on the UI thread and
 * shutdownPeerConnection tears the call down.
 */
package com.mellera.lifesizecloud.reactNative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.zennevik.mobile.core.packages.ZennevikWebRTCBridge;
import com.zennevik.mobile.core.utils.DeviceUtils;
import com.zennevik.mobile.core.utils.EglUtils;
import com.zennevik.mobile.core.utils.ReactNativeEventUtil;
import com.zennevik.mobile.core.utils.WebRTCUtils;
import com.zennevik.mobile.core.webrtc.PeerConnectionObserver;
import com.zennevik.mobile.core.webrtc.RtpTransceiverUtils;
import com.mellera.lifesizecloud.MainActivity;
import com.mellera.lifesizecloud.managers.ZennevikAudioManager;
import com.mellera.lifesizecloud.managers.PresentationNotificationsManager;
import com.mellera.lifesizecloud.util.TelephonyUtils;
import com.mellera.lifesizecloud.webrtc.GetUserMediaImpl;
import com.mellera.lifesizecloud.webrtc.PictureInPictureMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * Registered under TAG, the same string getName returns, so JavaScript reaches the module by that
 * name. As a LifecycleEventListener it is told of host resume, pause and destroy. It also
 * implements getNextStreamUUID and sendEvent for the shared bridge interface, and passes itself to
 * each PeerConnectionObserver it creates.
 */
@ReactModule(name = WebRTCBridge.TAG)
public class WebRTCBridge extends ReactContextBaseJavaModule implements LifecycleEventListener, ZennevikWebRTCBridge {

    public static final String TAG = "WebRTCBridge";
    /**
     * Static and overwritten by every constructed instance, so this class, the telephony receiver
     * and the event helpers all use the context of the most recently built module.
     */
    private static ReactApplicationContext mReactContext;
    private static final String LANGUAGE = "language";
    private static final String WEBRTC_CREATE_OFFER_ERROR = "WEBRTC_CREATE_OFFER_ERROR";
    private static final String WEBRTC_CREATE_ANSWER_ERROR = "WEBRTC_CREATE_ANSWER_ERROR";
    private static final String WEBRTC_SET_LOCAL_DESCRIPTION_ERROR = "WEBRTC_SET_LOCAL_DESCRIPTION_ERROR";
    private static final String WEBRTC_SET_REMOTE_DESCRIPTION_ERROR = "WEBRTC_SET_REMOTE_DESCRIPTION_ERROR";
    /**
     * Built only on Android O and later and left null below that, which is why the
     * picture-in-picture methods check the API level or the field before using it.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
    /**
     * validatePermissions walks these in order and stops at the first one not granted, so
     * startWebRTC proceeds only when all four are held.
     */
    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };

    /**
     * Cached activity. getMainActivity fills it only while it is null, and onHostDestroy clears
     * it. Several bridge methods read the field directly without fetching, so they do nothing
     * until an earlier call such as resume or startWebRTC has filled it.
     */
    private MainActivity mActivity;
    private GetUserMediaImpl mGetUserMediaImpl;
    /**
     * Local streams keyed by the stream id handed to JavaScript. createMediaStream adds to it; the
     * track, stream-release and add/remove-stream methods read it; mediaStreamRelease removes from
     * it.
     */
    public final Map<String, MediaStream> localMediaStreams;
    /**
     * Local tracks keyed by track id. Nothing in this class adds entries, but mediaStreamTrackStop
     * removes them, and onHostPause releases audio only while this map is empty.
     */
    public final Map<String, MediaStreamTrack> localMediaStreamTracks;
    /**
     * Call factory built by createVideoPeerConnectionFactory. Every peer connection and local
     * stream this class creates comes from it.
     */
    public PeerConnectionFactory mFactory;
    /**
     * Audio device module handed to the call factory; its error callbacks only log.
     */
    private AudioDeviceModule mAdm;
    /**
     * Null until setupAudio runs. disconnectCall closes it and resets it to null, while
     * onHostPause closes it but keeps the reference, so the next setupAudio closes it again before
     * replacing it.
     */
    private ZennevikAudioManager mAudioManager = null;
    private EglBase rootEglBase;
    /**
     * Static and set only by disableOnAddTrack. Nothing here sets it back to false, so once set it
     * stays set for the process, even across new module instances.
     */
    public static boolean mOnAddTrackDisabled = false;

    /**
     * Manage peer connections to reach by an integer ID
     */
    private final SparseArray<PeerConnectionObserver> mPeerConnectionObservers;
    /**
     * Set in createVideoPeerConnectionFactory and read by createPresentationPeerConnectionFactory,
     * so the video factory has to be built first.
     */
    private boolean isHwAccelEnabled;
    /**
     * Presentation factory used for screen capture; built with its own encoder and decoder
     * factories and no audio device module passed in.
     */
    public PeerConnectionFactory mFactoryScreenCapturer;
    private BroadcastReceiver mTelephonyReceiver;
    /**
     * Used only when the call factory is built, to ask WebRTCUtils whether hardware acceleration
     * is off for this codec. Changing it later has no effect, because both factories already exist
     * by then.
     */
    private String preferredVideoCodec = "VP8";

    /**
     * Returns the live array, not a copy, so callers see, and can change, the same observers this
     * class closes and removes.
     */
    public SparseArray<PeerConnectionObserver> getPeerConnectionObservers() {
        return mPeerConnectionObservers;
    }

    public MediaStreamTrack getLocalMediaStreamTrack(final String id) {
        return localMediaStreamTracks.get(id);
    }

    /**
     * The order of steps matters. mReactContext is set first because both factory builders and the
     * audio device module read it. The video factory is built before the presentation one because
     * it sets isHwAccelEnabled, and rootEglBase must be assigned before the presentation factory
     * reads its context.
     */
    public WebRTCBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        mPeerConnectionObservers = new SparseArray<>();
        localMediaStreams = new HashMap<>();
        localMediaStreamTracks = new HashMap<>();
        // May be null; createVideoPeerConnectionFactory then falls back to software encoding and
        // decoding.
        final EglBase.Context eglContext = EglUtils.getRootEglBaseContext();
        rootEglBase = EglUtils.getRootEglBase();
        createVideoPeerConnectionFactory(eglContext, reactContext);
        createPresentationPeerConnectionFactory(eglContext);
        if (DeviceUtils.INSTANCE.isAtLeastOreo()) {
            mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Reads the language code of the resources' configuration locale, for example en, at the
     * moment of the call.
     */
    private String getCurrentLanguage() {
        return getReactApplicationContext().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * React Native reads these constants when it exposes the module, so the language value is a
     * snapshot; getLanguage returns the current value instead.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(LANGUAGE, getCurrentLanguage());
        return constants;
    }

    @ReactMethod
    public void getLanguage(Callback callback) {
        // Error-first callback: null in the first slot means no error, and the language code
        // follows it.
        callback.invoke(null, getCurrentLanguage());
    }

    /**
     * getCurrentTelephonyCallState is called here for its side effects: it caches the activity and
     * passes the call state to TelephonyUtils. Its boolean result is dropped.
     * registerTelephonyReceiver then relies on the cached activity.
     */
    @Override
    public void onHostResume() {
        getCurrentTelephonyCallState();
        ReactNativeEventUtil.sendOrientation(mReactContext);
        registerTelephonyReceiver();
    }

    /**
     * When the app goes to the background, audio is released only if no local tracks are tracked.
     * With call tracks present, audio keeps running.
     */
    @Override
    public void onHostPause() {
        if (mAudioManager != null && localMediaStreamTracks.isEmpty()) {
            mAudioManager.close();
        }
    }

    @Override
    public void onHostDestroy() {
        // The receiver is unregistered only if an activity has been obtained. Both are cleared, so
        // the next resume registers a new receiver on the new activity.
        if (mActivity != null && mTelephonyReceiver != null) {
            mActivity.unregisterReceiver(mTelephonyReceiver);
            mTelephonyReceiver = null;
        }
        mActivity = null;
    }

    /**
     * Registers at most one receiver at a time: once one exists, later resumes skip registration
     * until onHostDestroy clears it. The receiver hands every matching broadcast to TelephonyUtils
     * together with the module context.
     */
    private void registerTelephonyReceiver() {
        mActivity = getMainActivity();
        if (mActivity != null && mReactContext != null) {
            if (mTelephonyReceiver == null) {
                mTelephonyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        TelephonyUtils.INSTANCE.onTelephonyExtraStateReceived(mReactContext, intent);
                    }
                };
                // The three-argument registerReceiver overload with an export flag exists from API
                // 33 (TIRAMISU); older releases use the two-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    mActivity.registerReceiver(mTelephonyReceiver, TelephonyUtils.INSTANCE.getIntentFilter(), Context.RECEIVER_EXPORTED);
                } else {
                    mActivity.registerReceiver(mTelephonyReceiver, TelephonyUtils.INSTANCE.getIntentFilter());
                }
                Timber.d("Telephony Receiver registered");
            }
        }
    }

    /**
     * Mutes or unmutes remote audio by toggling the audio track of every receiver on every
     * connection. mute set to true disables the tracks and false enables them. Connections without
     * a peer connection, receivers with no track, and video tracks are skipped; tracks of any
     * other kind are left unchanged.
     */
    @ReactMethod
    private void disableAudioOutputStreams(final boolean mute) {
        for (int i = 0; i < mPeerConnectionObservers.size(); i++) {
            final PeerConnectionObserver observer = mPeerConnectionObservers.valueAt(i);
            if (observer != null && observer.getPeerConnection() != null) {
                final List<RtpReceiver> receivers = observer.getPeerConnection().getReceivers();
                for (int j = 0; j < receivers.size(); j++) {
                    final MediaStreamTrack mediaStreamTrack = receivers.get(j).track();
                    if (mediaStreamTrack == null || mediaStreamTrack.kind().equals("video")) {
                        Timber.d("disableAudioOutputStreams() skipping track");
                        continue;
                    }
                    if (mediaStreamTrack.kind().equals("audio")) {
                        Timber.d("disableAudioOutputStreams() disabled track");
                        mediaStreamTrack.setEnabled(!mute);
                    }
                }
            }
        }
    }

    /**
     * Starts from true, so the caller gets true whenever the activity is missing, the telephony
     * service is absent or the phone-state permission is denied. Only when everything is available
     * is the platform call state passed to TelephonyUtils, and its answer is returned.
     */
    private boolean getCurrentTelephonyCallState() {
        boolean isInCall = true;
        mActivity = getMainActivity();
        if (mActivity != null && mReactContext != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // getCallState needs phone-state permission. It is read only when
            // READ_BASIC_PHONE_STATE (API 33+) or, below API 33, READ_PHONE_STATE is granted.
            final String phoneStatePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? android.Manifest.permission.READ_BASIC_PHONE_STATE : android.Manifest.permission.READ_PHONE_STATE;
            if (telephonyManager != null && ContextCompat.checkSelfPermission(mReactContext, phoneStatePermission) == PackageManager.PERMISSION_GRANTED) {
                isInCall = TelephonyUtils.INSTANCE.getCurrentTelephonyCallState(mReactContext, telephonyManager.getCallState());
            }
        } else {
            Timber.d("Could not get current telephony state.");
        }
        return isInCall;
    }

    /**
     * Encoder choice, traced: with an EGL context and acceleration allowed, the default encoder
     * factory is used with both of its extra flags on. With acceleration off, the software encoder
     * is used. With an EGL context, the decoder starts as the default one; if the chosen encoder
     * reports no H264 through supportsH264, both encoder and decoder switch to software. Without
     * an EGL context, both are software from the start.
     */
    @SuppressLint("NewApi")
    private void createVideoPeerConnectionFactory(EglBase.Context eglContext, ReactApplicationContext reactContext) {
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(mReactContext)
                        .createInitializationOptions();
        // createPresentationPeerConnectionFactory runs initialize again with equal options before
        // building the second factory.
        PeerConnectionFactory.initialize(initializationOptions);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        mAdm = createJavaAudioDevice();
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        // For example, if WebRTCUtils reports acceleration disabled for VP8, this is false and the
        // software encoder branch below is taken.
        isHwAccelEnabled = !WebRTCUtils.isHwAccelerationDisabled(preferredVideoCodec);

        if (eglContext != null) {
            if (isHwAccelEnabled) {
                Timber.d("HW acceleration encode enabled");
                encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
            } else {
                Timber.d("HW acceleration encode disabled");
                encoderFactory = new SoftwareVideoEncoderFactory();
            }
            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            // This check also applies to the software encoder chosen just above, so when that
            // encoder reports no H264, the default decoder is replaced as well.
            if (!WebRTCUtils.supportsH264(encoderFactory)) {
                Timber.d("HW acceleration disabled, H264 not found falling back to software");
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            }
        } else {
            Timber.d("HW acceleration disabled");
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Both factories share the audio device module through this builder; error reports from it
        // reach only the log.
        mFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(mAdm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // Created after mFactory is assigned, so anything the new object reads from this bridge
        // during construction already sees the call factory.
        mGetUserMediaImpl = new GetUserMediaImpl(this, reactContext);
    }

    /**
     * Create the Peer Connection Factory used for presentation (screen capture).
     */
    private void createPresentationPeerConnectionFactory(EglBase.Context eglContext) {
        // Mirrors the call factory setup but without an audio device module and without the H264
        // fallback, so its codecs depend only on the EGL contexts and isHwAccelEnabled.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(mReactContext)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The first extra flag is always on, while the second follows the call factory's
        // acceleration decision. The decoder uses rootEglBase's context rather than the eglContext
        // parameter.
        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, isHwAccelEnabled);
        final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        mFactoryScreenCapturer = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoDecoderFactory(decoderFactory)
                .setVideoEncoderFactory(encoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Once the field is set, returns it without checking its state again. When the field is empty,
     * it fetches the current activity and returns null if that activity is null, destroyed or
     * finishing. On success it links this bridge to the activity, so the activity can call back
     * into it.
     */
    public MainActivity getMainActivity() {
        if (mActivity == null) {
            mActivity = (MainActivity) getCurrentActivity();
            if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                Timber.e("Ignoring remaining actions, Activity is finishing...");
                return null;
            } else {
                mActivity.setWebRTCBridge(this);
            }
        }
        return mActivity;
    }

    /**
     * Asks for the hardware echo canceller and noise suppressor. Every record and playback error
     * callback only logs, so audio device failures reach the log and never JavaScript.
     */
    @SuppressLint("NewApi")
    private AudioDeviceModule createJavaAudioDevice() {
        final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {

            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Timber.e("onWebRtcAudioRecordInitError: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
                Timber.e("onWebRtcAudioRecordStartError: " + audioRecordStartErrorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Timber.e("onWebRtcAudioRecordError: %s", errorMessage);
            }
        };

        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {

            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Timber.e("onWebRtcAudioTrackInitError: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Timber.e("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Timber.e("onWebRtcAudioTrackError: %s", errorMessage);
            }
        };

        return JavaAudioDeviceModule.builder(mReactContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * Fetches the activity on the calling thread, then queues audio setup on the UI thread. The
     * lambda reads the field when it runs, so setup is skipped with an error log if the activity
     * is still null at that moment.
     */
    private void startZennevikCallSequence() {
        mActivity = getMainActivity();
        UiThreadUtil.runOnUiThread(() -> {
            if (mActivity != null) {
                WebRTCUtils.getThreadSignature();
                setupAudio();
            } else {
                Timber.e("MainActivity is null, this should not happen.");
            }
        });
    }

    /**
     * Returns false with a log line when there is no activity or any mandatory permission is
     * missing. checkCallingOrSelfPermission covers both this process and any binder caller.
     */
    private boolean validatePermissions() {
        mActivity = getMainActivity();
        if (mActivity == null) {
            Timber.e("MainActivity is null, this should not happen.");
            return false;
        }

        for (final String permission : MANDATORY_PERMISSIONS) {
            if (mActivity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Timber.e("Permission " + permission + " is not granted");
                return false;
            }
        }

        return true;
    }

    /**
     * Acts only when an activity is cached, the builder exists, the activity reports PiP mode
     * enabled and the API is O or later. It refreshes the aspect ratio and the action buttons from
     * mute. Any runtime error from the platform call is logged and not passed to JavaScript.
     */
    @ReactMethod
    public void updatePictureInPictureModeActions(final boolean mute) {
        if (mActivity != null && mPictureInPictureParamsBuilder != null && mActivity.isPictureInPictureModeEnabled() && DeviceUtils.INSTANCE.isAtLeastOreo()) {
            mPictureInPictureParamsBuilder.setAspectRatio(PictureInPictureMode.getRatio(mActivity)).setActions(PictureInPictureMode.updatePipActions(mActivity, mReactContext, mute));
            try {
                mActivity.setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
            } catch (RuntimeException e) {
                Timber.d("Could not setPictureInPictureParams: %s", e.getMessage());
            }
        }
    }

    /**
     * Needs API O or later, the system PiP feature and the activity's own canEnterPiPMode check.
     * The action set is built from getCurrentTelephonyCallState, which returns true whenever the
     * call state cannot be read.
     */
    public void enterPictureInPictureMode() {
        mActivity = getMainActivity();
        Timber.d("Entering PiP");
        if (DeviceUtils.INSTANCE.isAtLeastOreo() && mActivity != null) {
            if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && mActivity.canEnterPiPMode()) {
                Timber.d("PiP is supported");
                mPictureInPictureParamsBuilder.setActions(PictureInPictureMode.updatePipActions(mActivity, mReactContext, getCurrentTelephonyCallState())).setAspectRatio(PictureInPictureMode.getRatio(mActivity)).build();
                try {
                    mActivity.enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
                } catch (RuntimeException e) {
                    Timber.d("Could not enterPictureInPictureMode: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Posted to the UI thread. The runnable reads the cached activity when it runs, not when it
     * was posted.
     */
    @ReactMethod
    public void leavePictureInPictureMode() {
        if (mActivity != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.leavePictureInPictureMode();
                }
            });
        }
    }

    /**
     * Starts only the audio side of the call sequence, without the permission check and without
     * the call-started event that startWebRTC adds.
     */
    @ReactMethod
    public void setupAndroidAudio() {
        startZennevikCallSequence();
    }

    /**
     * Same teardown as disconnectCall: audio, capture, renderers, EGL and every peer connection.
     */
    @ReactMethod
    public void shutdownPeerConnection() {
        disconnectCall();
    }

    /**
     * Any exception from the capture helper is caught and logged, so the JavaScript call always
     * returns normally.
     */
    @ReactMethod
    public void stopFileCapture() {
        try {
            if (mGetUserMediaImpl != null) {
                mGetUserMediaImpl.stopFileCapture();
            }
        } catch (final Exception e) {
            Timber.d("Could not stopFileCapture: %s", e.getMessage());
        }
    }

    /**
     * Forwards to the activity, which owns the screen-capture permission flow. Does nothing until
     * an earlier call has cached the activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void requestScreenCapturePermission() {
        if (mActivity != null) {
            mActivity.requestScreenCapturePermission();
        }
    }

    /**
     * Unlike the stop methods, this one catches nothing, so errors from the capture helper
     * propagate.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void startScreenCapture() {
        if (mGetUserMediaImpl != null) {
            mGetUserMediaImpl.startScreenCapture();
        }
    }

    /**
     * The presentation service is stopped only after the helper's stop returns without error, and
     * only when a module context exists. A runtime error skips the service stop and is logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void stopScreenCapture() {
        try {
            if (mGetUserMediaImpl != null) {
                mGetUserMediaImpl.stopScreenCapture();
                if (mReactContext != null) {
                    PresentationNotificationsManager.stopPresentationService(mReactContext);
                }
            }
        } catch (RuntimeException e) {
            Timber.d("Could not stopScreenCapture: %s", e.getMessage());
        }
    }

    @ReactMethod
    public void enableOrientationChanges() {
        if (mActivity != null) {
            mActivity.enableOrientationChanges();
        }
    }

    @ReactMethod
    public void disableOrientationChanges() {
        if (mActivity != null) {
            mActivity.disableOrientationChanges();
        }
    }

    /**
     * One-way switch: sets the shared static flag, and no bridge method clears it.
     */
    @ReactMethod
    public void disableOnAddTrack() {
        mOnAddTrackDisabled = true;
    }

    /**
     * Checks permissions first. If any is missing, nothing starts, no event is sent and JavaScript
     * gets no reply. Otherwise audio setup is queued on the UI thread and WEBRTC_callStarted is
     * emitted at once with dialString and displayName, so the event can arrive before the audio
     * manager has started.
     */
    @ReactMethod
    public void startWebRTC(String dialString, String displayName) {
        mActivity = getMainActivity();
        if (!validatePermissions()) {
            return;
        }
        startZennevikCallSequence();
        WritableMap params = Arguments.createMap();
        params.putString("dialString", dialString);
        params.putString("displayName", displayName);
        ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_callStarted", params);
    }

    /**
     * release() runs only when a surface is attached. detachCurrent runs in every case where the
     * EGL base exists, before release(), since a released base cannot detach.
     */
    private void releaseEglBase() {
        if (rootEglBase != null) {
            Timber.d("Detaching surface");
            rootEglBase.detachCurrent();
            if (rootEglBase.hasSurface()) {
                Timber.d("Releasing surface");
                rootEglBase.release();
            }
        } else {
            Timber.d("Could not release surface, eglBase null");
        }
    }

    /**
     * Reached through the UI-thread runnable. It refreshes the telephony state first (the result
     * is dropped), then replaces the audio manager and starts the new one.
     */
    private void setupAudio() {
        getCurrentTelephonyCallState();
        Timber.d("Audio device model is: %s", Build.MODEL);
        if (mAudioManager != null) {
            // If somehow the manager wasn't closed and we are starting a new call sequence, close it.
            mAudioManager.close();
        }
        // The factory method receives the module context and a state-change listener bound to this
        // instance.
        mAudioManager = ZennevikAudioManager.Companion.create(mReactContext, this::onAudioManagerChangedState);
        mAudioManager.start();
    }

    /**
     * Observers that hold no peer connection are not closed, but clear() drops every entry either
     * way, so all ids can be used again by peerConnectionInit afterwards.
     */
    private void closeAllPeerConnections() {
        for (int i = 0; i < mPeerConnectionObservers.size(); i++) {
            final PeerConnectionObserver observer = mPeerConnectionObservers.valueAt(i);
            if (observer != null && observer.getPeerConnection() != null) {
                observer.close();
            }
        }
        mPeerConnectionObservers.clear();
    }

    /**
     * Releases audio, capturers, video renderers and the EGL base, and closes all peer connections.
     */
    private void disconnectCall() {
        // Stop audio and capturers on the UI thread
        UiThreadUtil.runOnUiThread(() -> {
            // Nulling the field after close lets onHostPause and setupAudio skip a second close of
            // this manager.
            if (mAudioManager != null) {
                mAudioManager.close();
                mAudioManager = null;
            }
            // Also stops the presentation service through the public method before the helper's
            // own stop calls below.
            stopScreenCapture();
            if (mGetUserMediaImpl != null) {
                mGetUserMediaImpl.stopCamera();
                mGetUserMediaImpl.stopFileCapture();
                mGetUserMediaImpl.stopScreenCapture();
                mGetUserMediaImpl.releaseSurfaceTextureHelper();
            }
        });
        // Only the audio and capture steps are handed to the UI thread. The renderer, EGL and peer
        // connection steps below run on the calling thread.
        mActivity = getMainActivity();
        if (mActivity != null) {
            // Each of the three views is handled the same way: release its renderer if present,
            // then clear the activity's reference so a later call builds a new view.
            final WebRTCSurfaceView localVideoViewInstance = mActivity.getLocalVideoViewInstance();
            if (localVideoViewInstance != null && localVideoViewInstance.mSVRenderer != null) {
                localVideoViewInstance.mSVRenderer.release();
            }
            mActivity.setLocalVideoViewInstance(null);
            final WebRTCSurfaceView remoteVideoViewInstance = mActivity.getRemoteVideoViewInstance();
            if (remoteVideoViewInstance != null && remoteVideoViewInstance.mSVRenderer != null) {
                remoteVideoViewInstance.mSVRenderer.release();
            }
            mActivity.setRemoteVideoViewInstance(null);
            final WebRTCSurfaceView presentationVideoViewInstance = mActivity.getPresentationVideoViewInstance();
            if (presentationVideoViewInstance != null && presentationVideoViewInstance.mSVRenderer != null) {
                presentationVideoViewInstance.mSVRenderer.release();
            }
            mActivity.setPresentationVideoViewInstance(null);
        }
        // The EGL base is released before the connections are closed; see releaseEglBase for when
        // release() is actually called.
        releaseEglBase();
        closeAllPeerConnections();
    }

    private void onAudioManagerChangedState() {
    }

    /**
     * Draws random UUIDs until one matches neither a local stream nor a remote stream of any
     * connection. A clash is extremely unlikely, so the loop normally runs once.
     */
    @Override
    public String getNextStreamUUID() {
        String uuid;

        do {
            uuid = UUID.randomUUID().toString();
        } while (getStreamForReactTag(uuid) != null);

        return uuid;
    }

    /**
     * Same approach as getNextStreamUUID, checked against local tracks and every connection's
     * remote tracks through getTrackForId.
     */
    public String getNextTrackUUID() {
        String uuid;

        do {
            uuid = UUID.randomUUID().toString();
        } while (getTrackForId(uuid) != null);

        return uuid;
    }

    /**
     * Forwards to the shared event helper with the module context, so observers can emit events
     * without holding a context of their own.
     */
    @Override
    public void sendEvent(String eventName, WritableMap params) {
        ReactNativeEventUtil.sendEvent(mReactContext, eventName, params);
    }

    /**
     * The id comes from JavaScript. put replaces any observer already stored under that id without
     * closing it. Unified Plan is forced whatever the parsed configuration says. The observer is
     * created before the connection so the factory can report events to it, and it receives the
     * connection afterwards.
     */
    @ReactMethod
    public void peerConnectionInit(ReadableMap configuration, final int id) {
        final PeerConnection.RTCConfiguration rtcConfiguration = WebRTCUtils.parseRTCConfiguration(configuration);
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        final PeerConnectionObserver observer = new PeerConnectionObserver(this, id, true);
        final PeerConnection peerConnection = mFactory.createPeerConnection(rtcConfiguration, observer);
        observer.setPeerConnection(peerConnection);
        mPeerConnectionObservers.put(id, observer);
    }

    /**
     * Looks in local streams first, then in each observer's remote streams in array order, and
     * returns the first match or null.
     */
    MediaStream getStreamForReactTag(String reactTag) {
        MediaStream stream = localMediaStreams.get(reactTag);

        if (stream == null) {
            for (int i = 0; i < mPeerConnectionObservers.size(); i++) {
                final PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
                stream = pco.remoteMediaStreams.get(reactTag);
                if (stream != null) {
                    break;
                }
            }
        }

        return stream;
    }

    /**
     * Same search order as getStreamForReactTag: local tracks first, then each connection's remote
     * tracks, returning the first match or null.
     */
    private MediaStreamTrack getTrackForId(String trackId) {
        MediaStreamTrack track = getLocalMediaStreamTrack(trackId);

        if (track == null) {
            for (int i = 0; i < mPeerConnectionObservers.size(); i++) {
                final PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
                track = pco.remoteMediaStreamTracks.get(trackId);
                if (track != null) {
                    break;
                }
            }
        }

        return track;
    }

    /**
     * Only a failure to create the stream is rejected here. Otherwise the promise and the new
     * stream go to GetUserMediaImpl, which settles the promise. This method does not put the
     * stream into localMediaStreams.
     */
    @ReactMethod
    public void getUserMedia(ReadableMap constraints, final Promise promise) {
        final String streamId = getNextStreamUUID();
        MediaStream mediaStream = mFactory.createLocalMediaStream(streamId);
        if (mediaStream == null) {
            promise.reject(null, "Failed to create new media stream");
            return;
        }
        mGetUserMediaImpl.getUserMedia(constraints, promise, mediaStream);
    }

    /**
     * Outcomes, traced: an id already known returns that id; a null or empty id becomes a fresh
     * UUID, for example createMediaStream("") returns a random id; a missing factory or a failed
     * creation invokes the callback with no arguments; otherwise the stream is stored and its id
     * returned.
     */
    @ReactMethod
    public void createMediaStream(String streamId, final Callback callback) {
        // We expect to be called back a single time.

        if (localMediaStreams.containsKey(streamId)) {
            callback.invoke(streamId);
            return;
        }

        if (streamId == null || streamId.equals("")) {
            streamId = getNextStreamUUID();
        }

        if (mFactory == null) {
            callback.invoke();
            return;
        }

        MediaStream mediaStream = mFactory.createLocalMediaStream(streamId);
        if (mediaStream == null) {
            callback.invoke();
            return;
        }

        localMediaStreams.put(streamId, mediaStream);
        callback.invoke(streamId);
    }

    /**
     * Does nothing for ids not in the local map. Otherwise the capture helper stops the track
     * first, and only then is the track removed from the map.
     */
    @ReactMethod
    public void mediaStreamTrackStop(final String id) {
        final MediaStreamTrack track = getLocalMediaStreamTrack(id);
        if (track != null) {
            mGetUserMediaImpl.mediaStreamTrackStop(id);
            localMediaStreamTracks.remove(id);
        }
    }

    /**
     * Returns early when the track already has the requested state, so the capture helper is told
     * only about real changes, and only after the track itself has been toggled.
     */
    @ReactMethod
    public void mediaStreamTrackSetEnabled(final String id, final boolean enabled) {
        final MediaStreamTrack track = getLocalMediaStreamTrack(id);
        if (track == null) {
            Timber.d("mediaStreamTrackSetVideoCaptureEnabled() track is null");
            return;
        }
        if (track.enabled() == enabled) {
            return;
        }
        track.setEnabled(enabled);
        mGetUserMediaImpl.mediaStreamTrackSetVideoCaptureEnabled(id, enabled);
    }

    /**
     * Does nothing for ids not in the local map; the actual switch is left to the capture helper.
     */
    @ReactMethod
    public void mediaStreamTrackSwitchCamera(final String id) {
        final MediaStreamTrack track = getLocalMediaStreamTrack(id);
        if (track != null) {
            mGetUserMediaImpl.switchCamera(id);
        }
    }

    /**
     * The stream may be local or remote, and so may the track. Kinds other than audio or video are
     * ignored. The kind check picks the cast that matches the overload of addTrack.
     */
    @ReactMethod
    public void mediaStreamTrackAdd(final String streamId, final String id) {
        final MediaStream mediaStream = getStreamForReactTag(streamId);
        if (mediaStream == null) {
            Timber.d("mediaStreamTrackAdd() stream is null");
            return;
        }
        final MediaStreamTrack mediaStreamTrack = getTrackForId(id);
        if (mediaStreamTrack == null) {
            Timber.d("mediaStreamTrackAdd() track is null");
            return;
        }
        if (mediaStreamTrack.kind().equals("audio")) {
            mediaStream.addTrack((AudioTrack) mediaStreamTrack);
        } else if (mediaStreamTrack.kind().equals("video")) {
            mediaStream.addTrack((VideoTrack) mediaStreamTrack);
        }
    }

    /**
     * Unlike mediaStreamTrackAdd, this needs a local stream and a local track. The track is only
     * detached from the stream; it stays in localMediaStreamTracks and is not disposed here.
     */
    @ReactMethod
    public void mediaStreamTrackRelease(final String id, final String trackId) {
        final MediaStream mediaStream = localMediaStreams.get(id);
        if (mediaStream == null) {
            Timber.d("mediaStreamTrackRelease() stream is null");
            return;
        }
        final MediaStreamTrack track = getLocalMediaStreamTrack(trackId);
        if (track == null) {
            Timber.d("mediaStreamTrackRelease() track is null");
            return;
        }
        if (track.kind().equals("audio")) {
            mediaStream.removeTrack((AudioTrack) track);
        } else if (track.kind().equals("video")) {
            mediaStream.removeTrack((VideoTrack) track);
        }
    }

    /**
     * Replaces the connection's whole configuration with the parsed map. An unknown id only logs.
     */
    @ReactMethod
    public void peerConnectionSetConfiguration(final ReadableMap configuration, int id) {
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection == null) {
            Timber.d("peerConnectionSetConfiguration() peerConnection is null");
            return;
        }
        peerConnection.setConfiguration(WebRTCUtils.parseRTCConfiguration(configuration));
    }

    /**
     * Only local streams can be added. A missing observer and a false result from addStream both
     * end in the same error log, and JavaScript is not told.
     */
    @ReactMethod
    public void peerConnectionAddStream(String streamId, int id) {
        final MediaStream mediaStream = localMediaStreams.get(streamId);
        Timber.d("MediaStream native: %s", mediaStream);
        if (mediaStream == null) {
            Timber.d("peerConnectionAddStream() mediaStream is null");
            return;
        }
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        if (pco == null || !pco.addStream(mediaStream)) {
            Timber.e("peerConnectionAddStream() failed");
        }
    }

    /**
     * The track is added under a single stream id. The track may be local or remote, and kinds
     * other than audio or video are skipped without a log.
     */
    @ReactMethod
    public void peerConnectionAddTrack(final int pcId, final String streamId, final String trackId) {
        final List<String> streamIds = new ArrayList<>();
        streamIds.add(streamId);

        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, pcId);

        if (peerConnection == null) {
            Timber.d("peerConnectionAddTrack() pc is null");
            return;
        }

        final MediaStreamTrack track = getTrackForId(trackId);

        if (track == null) {
            Timber.d("peerConnectionAddTrack() track is null");
            return;
        }

        if (track.kind().equals("audio")) {
            peerConnection.addTrack((AudioTrack) track, streamIds);
        } else if (track.kind().equals("video")) {
            peerConnection.addTrack((VideoTrack) track, streamIds);
        }
    }

    /**
     * Mirrors peerConnectionAddStream: only local streams, and failures only logged.
     */
    @ReactMethod
    public void peerConnectionRemoveStream(final String streamId, int id) {
        final MediaStream mediaStream = localMediaStreams.get(streamId);
        if (mediaStream == null) {
            Timber.d("peerConnectionRemoveStream() mediaStream is null");
            return;
        }
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        if (pco == null || !pco.removeStream(mediaStream)) {
            Timber.e("peerConnectionRemoveStream() failed");
        }
    }

    /**
     * Asynchronous: the completion log below runs before any callback. On success the promise
     * resolves with the serialized SDP and the transceiver state as it is when the callback fires.
     * Both failure callbacks reject with the same code, and onSetSuccess only logs because no
     * description is set here.
     */
    @ReactMethod
    public void peerConnectionCreateOffer(final int id, final ReadableMap constraints, final Promise promise) {
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection != null) {
            peerConnection.createOffer(
                    new SdpObserver() {
                        @Override
                        public void onCreateSuccess(final SessionDescription sessionDescription) {
                            Timber.d("peerConnectionCreateOffer onCreateSuccess: %s", sessionDescription);
                            final WritableMap params = Arguments.createMap();
                            params.putMap("session", RtpTransceiverUtils.INSTANCE.getSerializedSdp(sessionDescription));
                            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));
                            promise.resolve(params);
                            Timber.d("peerConnectionCreateOffer onCreateSuccess resolved");
                        }

                        @Override
                        public void onSetSuccess() {
                            Timber.d("peerConnectionCreateOffer onSetSuccess");
                        }

                        @Override
                        public void onCreateFailure(final String error) {
                            Timber.d("peerConnectionCreateOffer onCreateFailure: %s", error);
                            promise.reject(WEBRTC_CREATE_OFFER_ERROR, error);
                        }

                        @Override
                        public void onSetFailure(final String error) {
                            Timber.d("peerConnectionCreateOffer onSetFailure: %s", error);
                            promise.reject(WEBRTC_CREATE_OFFER_ERROR, error);
                        }
                    }, WebRTCUtils.parseMediaConstraints(constraints)
            );
            Timber.d("peerConnectionCreateOffer complete");
        } else {
            Timber.d("peerConnectionCreateOffer() peerConnection is null");
            promise.reject(WEBRTC_CREATE_OFFER_ERROR, "peerConnection is null");
        }
    }

    /**
     * Same flow as peerConnectionCreateOffer: it resolves with session and state on success, and
     * both failure callbacks reject with the answer error code.
     */
    @ReactMethod
    public void peerConnectionCreateAnswer(final int id, final ReadableMap constraints, final Promise promise) {
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection != null) {
            peerConnection.createAnswer(
                    new SdpObserver() {
                        @Override
                        public void onCreateSuccess(final SessionDescription sessionDescription) {
                            final WritableMap params = Arguments.createMap();
                            params.putMap("session", RtpTransceiverUtils.INSTANCE.getSerializedSdp(sessionDescription));
                            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));
                            promise.resolve(params);
                        }

                        @Override
                        public void onSetSuccess() {
                        }

                        @Override
                        public void onCreateFailure(final String error) {
                            Timber.d("peerConnectionCreateAnswer onCreateFailure: %s", error);
                            promise.reject(WEBRTC_CREATE_ANSWER_ERROR, error);
                        }

                        @Override
                        public void onSetFailure(final String error) {
                            Timber.d("peerConnectionCreateAnswer onSetFailure: %s", error);
                            promise.reject(WEBRTC_CREATE_ANSWER_ERROR, error);
                        }
                    }, WebRTCUtils.parseMediaConstraints(constraints)
            );
        } else {
            Timber.d("peerConnectionCreateAnswer() peerConnection is null");
            promise.reject(WEBRTC_CREATE_ANSWER_ERROR, "peerConnection is null");
        }
    }

    /**
     * The map needs a type string, such as offer or answer, that fromCanonicalForm accepts, plus
     * the sdp text. Only onSetSuccess resolves, and only with the transceiver state. A missing
     * connection or a null map rejects at once.
     */
    @ReactMethod
    public void peerConnectionSetLocalDescription(final ReadableMap sdpMap, final int id, final Promise promise) {
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection != null && sdpMap != null) {
            final SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(sdpMap.getString("type")),
                    sdpMap.getString("sdp"));
            peerConnection.setLocalDescription(
                    new SdpObserver() {
                        @Override
                        public void onCreateSuccess(final SessionDescription sessionDescription) {
                        }

                        @Override
                        public void onSetSuccess() {
                            final WritableMap params = Arguments.createMap();
                            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));
                            promise.resolve(params);
                        }

                        @Override
                        public void onCreateFailure(final String error) {
                            Timber.d("peerConnectionSetLocalDescription set failure: %s", error);
                            promise.reject(WEBRTC_SET_LOCAL_DESCRIPTION_ERROR, error);
                        }

                        @Override
                        public void onSetFailure(final String error) {
                            Timber.d("peerConnectionSetLocalDescription create failure: %s", error);
                            promise.reject(WEBRTC_SET_LOCAL_DESCRIPTION_ERROR, error);
                        }
                    }, sdp);
        } else {
            Timber.d("peerConnectionSetLocalDescription() peerConnection is null");
            promise.reject(WEBRTC_SET_LOCAL_DESCRIPTION_ERROR, "peerConnection is null");
        }
    }

    /**
     * Same contract as peerConnectionSetLocalDescription, except that failures reject with the
     * remote-description code.
     */
    @ReactMethod
    public void peerConnectionSetRemoteDescription(final ReadableMap sdpMap, final int id, final Promise promise) {
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection != null && sdpMap != null) {
            final SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(sdpMap.getString("type")),
                    sdpMap.getString("sdp"));
            peerConnection.setRemoteDescription(
                    new SdpObserver() {
                        @Override
                        public void onCreateSuccess(final SessionDescription sessionDescription) {
                        }

                        @Override
                        public void onSetSuccess() {
                            final WritableMap params = Arguments.createMap();
                            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));
                            promise.resolve(params);
                        }

                        @Override
                        public void onCreateFailure(final String error) {
                            Timber.d("peerConnectionSetLocalDescription create failure: %s", error);
                            promise.reject(WEBRTC_SET_REMOTE_DESCRIPTION_ERROR, error);
                        }

                        @Override
                        public void onSetFailure(final String error) {
                            Timber.d("peerConnectionSetLocalDescription set failure: %s", error);
                            promise.reject(WEBRTC_SET_REMOTE_DESCRIPTION_ERROR, error);
                        }
                    }, sdp);
        } else {
            Timber.d("peerConnectionSetRemoteDescription() peerConnection is null");
            promise.reject(WEBRTC_SET_REMOTE_DESCRIPTION_ERROR, "peerConnection is null");
        }
    }

    /**
     * Never rejects. The promise resolves with addIceCandidate's boolean, or with false when no
     * connection exists for the id. The map must hold sdpMid, sdpMLineIndex and candidate.
     */
    @ReactMethod
    public void peerConnectionAddICECandidate(final ReadableMap candidateMap, final int id, final Promise promise) {
        boolean result = false;
        final PeerConnection peerConnection = WebRTCUtils.getPeerConnection(mPeerConnectionObservers, id);
        if (peerConnection != null) {
            result = peerConnection.addIceCandidate(new IceCandidate(
                    candidateMap.getString("sdpMid"),
                    candidateMap.getInt("sdpMLineIndex"),
                    candidateMap.getString("candidate")
            ));
        } else {
            Timber.d("peerConnectionAddICECandidate() peerConnection is null");
        }

        promise.resolve(result);
    }

    /**
     * Rejects with the connection id as the message when there is no observer or no connection.
     * Otherwise the observer settles the promise.
     */
    @ReactMethod
    public void peerConnectionGetStats(final int id, final Promise promise) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        if (pco != null && pco.getPeerConnection() != null) {
            pco.getStats(promise);
        } else {
            Timber.d("peerConnectionGetStats() peerConnection is null");
            promise.reject("peerConnection is null", String.valueOf(id));
        }
    }

    /**
     * An observer without a connection is neither closed nor removed here; closeAllPeerConnections
     * clears such entries later.
     */
    @ReactMethod
    public void peerConnectionClose(final int id) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        if (pco != null && pco.getPeerConnection() != null) {
            pco.close();
            mPeerConnectionObservers.remove(id);
        } else {
            Timber.d("peerConnectionClose() peerConnection is null");
        }
    }

    /**
     * Only local streams are handled. Unknown ids log and return.
     */
    @ReactMethod
    public void mediaStreamRelease(final String id) {
        final MediaStream mediaStream = localMediaStreams.get(id);
        if (mediaStream == null) {
            Timber.d("mediaStreamRelease() stream is null");
            return;
        }

        // Remove all tracks from the stream
        final List<MediaStreamTrack> tracks = new ArrayList<>(
                mediaStream.audioTracks.size() + mediaStream.videoTracks.size());
        // The tracks are copied first because mediaStreamTrackRelease removes them from the
        // stream's own lists, and iterating those lists directly would change them mid-loop.
        // Tracks missing from localMediaStreamTracks are skipped by that method and stay attached
        // until dispose.
        tracks.addAll(mediaStream.audioTracks);
        tracks.addAll(mediaStream.videoTracks);
        for (final MediaStreamTrack track : tracks) {
            mediaStreamTrackRelease(id, track.id());
        }

        localMediaStreams.remove(id);

        // The stream is detached from every connection before dispose, and the result of
        // removeStream is ignored.
        for (int i = 0, size = mPeerConnectionObservers.size(); i < size; i++) {
            final PeerConnectionObserver pco = mPeerConnectionObservers.valueAt(i);
            pco.removeStream(mediaStream);
        }

        mediaStream.dispose();
    }

    /**
     * type wins over trackId when both are present. For example, {type: "audio", init: {...}} adds
     * an audio transceiver, {type: "data"} rejects with invalid type, {trackId: "t1"} adds a
     * transceiver for whatever getTrackForId finds, and a map with neither key rejects. On success
     * the promise resolves with the new transceiver id and the full state.
     */
    @ReactMethod
    public void peerConnectionAddTransceiver(final int id, final ReadableMap transceiverInit, final Promise promise) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);

        if (pco != null) {
            final String transceiverId;
            if (transceiverInit.hasKey("type")) {
                final MediaStreamTrack.MediaType type;
                final String stringType = transceiverInit.getString("type");
                if (stringType != null && stringType.equals("audio")) {
                    type = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                } else if (stringType != null && stringType.equals("video")) {
                    type = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                } else {
                    promise.reject("invalid type", stringType);
                    return;
                }

                transceiverId = pco.addTransceiver(type, RtpTransceiverUtils.INSTANCE.parseTransceiverOptions(transceiverInit.getMap("init")));
            } else if (transceiverInit.hasKey("trackId")) {
                final String trackId = transceiverInit.getString("trackId");
                if (trackId == null) {
                    promise.reject("invalid trackId", trackId);
                    return;
                }
                transceiverId = pco.addTransceiver(getTrackForId(trackId),
                        RtpTransceiverUtils.INSTANCE.parseTransceiverOptions(transceiverInit.getMap("init")));
            } else {
                promise.reject("invalid trackId and type for peerConnection id", String.valueOf(id));
                return;
            }
            Timber.d("peerConnectionAddTransceiver id: %s", transceiverId);
            final WritableMap params = Arguments.createMap();
            params.putString("id", transceiverId);
            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));
            promise.resolve(params);
        } else {
            Timber.e("peerConnectionAddTransceiver() peerConnection is null");
            promise.reject("peerConnection is null", String.valueOf(id));
        }
    }

    /**
     * Resolves with the transceiver id and the refreshed state after the stop. Only a missing
     * observer rejects.
     */
    @ReactMethod
    public void peerConnectionTransceiverStop(final int id, final String transceiverId, final Promise promise) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);

        if (pco != null) {
            final RtpTransceiver transceiver = pco.getTransceiver(transceiverId);

            transceiver.stop();

            Timber.d("peerConnectionTransceiverStop id: %s", transceiverId);

            final WritableMap params = Arguments.createMap();
            params.putString("id", transceiverId);
            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));

            promise.resolve(params);
        } else {
            Timber.e("peerConnectionAddTransceiver() peerConnection is null");
            promise.reject("peerConnection is null", String.valueOf(id));
        }
    }

    /**
     * takeOwnership is false, so the sender does not take over disposing the track. An unknown
     * track id yields null, which is passed on as the sender's track.
     */
    @ReactMethod
    public void peerConnectionTransceiverReplaceTrack(final int id, final String transceiverId, final String trackId, final Promise promise) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);

        if (pco != null) {
            final RtpTransceiver transceiver = pco.getTransceiver(transceiverId);
            final MediaStreamTrack mediaStreamTrack = getTrackForId(trackId);
            transceiver.getSender().setTrack(mediaStreamTrack, false);

            Timber.d("peerConnectionTransceiverReplaceTrack id: %s, %s", transceiverId, trackId);

            final WritableMap params = Arguments.createMap();
            params.putString("id", transceiverId);
            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));

            promise.resolve(params);
        } else {
            Timber.e("peerConnectionTransceiverReplaceTrack() peerConnection is null");
            promise.reject("peerConnection is null", String.valueOf(id));
        }
    }

    /**
     * The direction string is parsed by RtpTransceiverUtils. The promise resolves with the id and
     * the state read after the change.
     */
    @ReactMethod
    public void peerConnectionTransceiverSetDirection(final int id, final String transceiverId, final String direction, final Promise promise) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(id);

        if (pco != null) {
            final RtpTransceiver transceiver = pco.getTransceiver(transceiverId);

            transceiver.setDirection(RtpTransceiverUtils.INSTANCE.parseDirection(direction));

            Timber.d("peerConnectionTransceiverSetDirection id: %s, %s", transceiverId, direction);

            final WritableMap params = Arguments.createMap();
            params.putString("id", transceiverId);
            params.putMap("state", RtpTransceiverUtils.INSTANCE.getSerializedTransceiverState(id, mPeerConnectionObservers));

            promise.resolve(params);
        } else {
            Timber.e("peerConnectionTransceiverReplaceTrack() peerConnection is null");
            promise.reject("peerConnection is null", String.valueOf(id));
        }
    }

    /**
     * The label and config go to the observer, which creates the channel. A missing connection
     * only logs.
     */
    @ReactMethod
    public void createDataChannel(int peerConnectionId, String label, ReadableMap config) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(peerConnectionId);
        if (pco != null && pco.getPeerConnection() != null) {
            pco.createDataChannel(label, config);
        } else {
            Timber.d("createDataChannel() peerConnection is null");
        }
    }

    /**
     * reactTag picks the channel inside the observer; data and type are passed on unchanged.
     */
    @ReactMethod
    public void dataChannelSend(int peerConnectionId, int reactTag, String data, String type) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(peerConnectionId);
        if (pco != null && pco.getPeerConnection() != null) {
            pco.dataChannelSend(reactTag, data, type);
        } else {
            Timber.d("dataChannelSend() peerConnection is null");
        }
    }

    /**
     * Closes the channel with the given id through the observer. A missing connection only logs
     * and JavaScript is not told.
     */
    @ReactMethod
    public void dataChannelClose(int peerConnectionId, int dataChannelId) {
        final PeerConnectionObserver pco = mPeerConnectionObservers.get(peerConnectionId);
        if (pco != null && pco.getPeerConnection() != null) {
            pco.dataChannelClose(dataChannelId);
        } else {
            Timber.d("dataChannelClose() peerConnection is null");
        }
    }

}
