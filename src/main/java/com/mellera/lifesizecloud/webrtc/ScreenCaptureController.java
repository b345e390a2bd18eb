package com.mellera.lifesizecloud.webrtc;

import android.media.projection.MediaProjection;

import com.facebook.react.bridge.ReactApplicationContext;
import com.mellera.lifesizecloud.MainActivity;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

import timber.log.Timber;

/**
 * Captures the screen through the media projection the user granted to MainActivity, at most
 * maxWidth x maxHeight at maxFrameRate.
 */
public class ScreenCaptureController {

    private final VideoCapturer mScreenCapturer;
    private final int maxWidth;
    private final int maxHeight;
    private final int maxFrameRate;
    /**
     * A media projection can be started once per grant, so a repeated start is a no-op.
     */
    private boolean mCapturing;

    public ScreenCaptureController(ReactApplicationContext reactContext,
            MainActivity activity,
            int maxWidth,
            int maxHeight,
            int maxFrameRate) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxFrameRate = maxFrameRate;
        mScreenCapturer = new ScreenCapturerAndroid(activity.getScreenSharePermissionData(),
                new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        Timber.d("Screen capture media projection stopped");
                    }
                });
    }

    public VideoCapturer getScreenVideoCapturer() {
        return mScreenCapturer;
    }

    public void startCapture() {
        if (!mCapturing) {
            mScreenCapturer.startCapture(maxWidth, maxHeight, maxFrameRate);
            mCapturing = true;
        }
    }

    /**
     * True when capture is stopped (or was not running); false when stopping throws.
     */
    public boolean stopCapture() {
        try {
            if (mCapturing) {
                mScreenCapturer.stopCapture();
                mCapturing = false;
            }
        } catch (Exception e) {
            Timber.e(e, "Could not stop screen capture");
            return false;
        }
        return true;
    }

    public void dispose() {
        mScreenCapturer.dispose();
    }
}
