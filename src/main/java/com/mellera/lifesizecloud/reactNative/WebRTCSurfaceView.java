package com.mellera.lifesizecloud.reactNative;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Shows one video track of a call. The renderer fills the view; WebRTCSurfaceViewManager
 * initialises it and WebRTCBridge releases it when the call ends.
 */
public class WebRTCSurfaceView extends FrameLayout {

    public SurfaceViewRenderer mSVRenderer;

    /**
     * "local", "remote" or "presentation", as set from JS. Tells which MainActivity property
     * points at this view.
     */
    @Nullable
    String mViewType;

    @Nullable
    private VideoTrack mVideoTrack;

    public WebRTCSurfaceView(Context context) {
        super(context);

        mSVRenderer = new SurfaceViewRenderer(context);
        addView(mSVRenderer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The renderer is taken off the previous track before it is added to the new one. Null only
     * removes it.
     */
    void setVideoTrack(@Nullable VideoTrack videoTrack) {
        if (mVideoTrack == videoTrack) {
            return;
        }
        if (mVideoTrack != null) {
            mVideoTrack.removeSink(mSVRenderer);
        }
        mVideoTrack = videoTrack;
        if (mVideoTrack != null) {
            mVideoTrack.addSink(mSVRenderer);
        }
    }
}
