package com.mellera.lifesizecloud.reactNative;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.zennevik.mobile.core.utils.EglUtils;
import com.mellera.lifesizecloud.MainActivity;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

/**
 * Creates the WebRTCSurfaceView that JS places. "streamURL" picks the stream whose first video
 * track is shown, and "viewType" tells which of MainActivity's three video views it is.
 */
public class WebRTCSurfaceViewManager extends SimpleViewManager<WebRTCSurfaceView> {

    private static final String REACT_CLASS = "WebRTCSurfaceView";
    private static final String VIEW_TYPE_LOCAL = "local";
    private static final String VIEW_TYPE_REMOTE = "remote";
    private static final String VIEW_TYPE_PRESENTATION = "presentation";

    private final ReactApplicationContext mReactContext;

    public WebRTCSurfaceViewManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The renderer is initialised once per view, on the shared EGL context that the peer
     * connection factories also use.
     */
    @Override
    protected WebRTCSurfaceView createViewInstance(ThemedReactContext context) {
        final WebRTCSurfaceView view = new WebRTCSurfaceView(context);
        view.mSVRenderer.init(EglUtils.getRootEglBaseContext(), null);
        return view;
    }

    /**
     * The id is looked up among local streams first, then remote ones. An unknown id, or a stream
     * without video, leaves the view blank.
     */
    @ReactProp(name = "streamURL")
    public void setStreamURL(WebRTCSurfaceView view, @Nullable String streamURL) {
        VideoTrack videoTrack = null;
        if (streamURL != null) {
            final MediaStream stream = mReactContext.getNativeModule(WebRTCBridge.class).getStreamForReactTag(streamURL);
            if (stream != null && !stream.videoTracks.isEmpty()) {
                videoTrack = stream.videoTracks.get(0);
            }
        }
        view.setVideoTrack(videoTrack);
    }

    /**
     * A view that changes type stops being the activity's view of the old type. Picture-in-picture
     * can only be entered while a "remote" view is set.
     */
    @ReactProp(name = "viewType")
    public void setViewType(WebRTCSurfaceView view, @Nullable String viewType) {
        clearActivityViewInstance(view);
        view.mViewType = viewType;
        final MainActivity activity = (MainActivity) mReactContext.getCurrentActivity();
        if (activity != null && viewType != null) {
            setActivityViewInstance(activity, viewType, view);
        }
    }

    /**
     * A dropped view stops rendering and is released. The activity's property is cleared only if
     * a newer view has not replaced it.
     */
    @Override
    public void onDropViewInstance(WebRTCSurfaceView view) {
        view.setVideoTrack(null);
        clearActivityViewInstance(view);
        view.mSVRenderer.release();
    }

    private void clearActivityViewInstance(WebRTCSurfaceView view) {
        final MainActivity activity = (MainActivity) mReactContext.getCurrentActivity();
        if (activity != null && view.mViewType != null
                && getActivityViewInstance(activity, view.mViewType) == view) {
            setActivityViewInstance(activity, view.mViewType, null);
        }
    }

    @Nullable
    private static WebRTCSurfaceView getActivityViewInstance(MainActivity activity, String viewType) {
        switch (viewType) {
            case VIEW_TYPE_LOCAL:
                return activity.getLocalVideoViewInstance();
            case VIEW_TYPE_REMOTE:
                return activity.getRemoteVideoViewInstance();
            case VIEW_TYPE_PRESENTATION:
                return activity.getPresentationVideoViewInstance();
            default:
                return null;
        }
    }

    private static void setActivityViewInstance(MainActivity activity, String viewType, @Nullable WebRTCSurfaceView view) {
        switch (viewType) {
            case VIEW_TYPE_LOCAL:
                activity.setLocalVideoViewInstance(view);
                break;
            case VIEW_TYPE_REMOTE:
                activity.setRemoteVideoViewInstance(view);
                break;
            case VIEW_TYPE_PRESENTATION:
                activity.setPresentationVideoViewInstance(view);
                break;
        }
    }
}
