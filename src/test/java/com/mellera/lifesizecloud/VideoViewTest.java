/*
 * Checks how views made by WebRTCSurfaceViewManager tie into MainActivity and into WebRTC video
 * tracks. The first test fakes a camera and gets a local stream from WebRTCBridge.getUserMedia. It
 * then creates local, remote and presentation views and checks that the activity registers each by
 * type and that only the view given the stream's id renders its video, until dropped. The second
 * test checks that a view which changed type or was replaced leaves the newer view in its slot.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.mellera.lifesizecloud.reactNative.WebRTCSurfaceView;
import com.mellera.lifesizecloud.reactNative.WebRTCSurfaceViewManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    private static boolean shows(VideoTrack track, WebRTCSurfaceView view) {
        // Reads the track's private sinks list by reflection. A view shows the track when its
        // mSVRenderer is one of those sinks.
        return ReflectionHelpers.<List<?>>getField(track, "sinks").contains(view.mSVRenderer);
    }

    private static WebRTCSurfaceViewManager manager(MainActivity activity) {
        // Returns the first WebRTCSurfaceViewManager known to the React instance manager, or null
        // if there is none.
        for (ViewManager<?> candidate : ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getViewManagers()) {
            if (candidate instanceof WebRTCSurfaceViewManager) {
                return (WebRTCSurfaceViewManager) candidate;
            }
        }
        return null;
    }

    @Test // Job 25: video views register with the activity, show their stream's video and are cleared when dropped.
    public void videoViewsRegisterShowVideoAndClear() {
        MainActivity activity = TestApp.launch().get();
        ReactApplicationContext context = (ReactApplicationContext) TestApp.reactContext(activity);
        WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // A one-element array lets the anonymous promise store the id. The lookup below reads it
        // as soon as getUserMedia returns, so it relies on resolve having already run.
        String[] streamId = new String[1];
        JavaOnlyMap constraints = new JavaOnlyMap();
        constraints.putBoolean("audio", true);
        constraints.putBoolean("video", true);
        bridge.getUserMedia(constraints, new Promise() {
            @Override
            public void resolve(Object value) {
                streamId[0] = ((ReadableArray) value).getString(0);
            }

            @Override
            public void reject(String code, String message) {
            }
        });
        VideoTrack track = bridge.localMediaStreams.get(streamId[0]).videoTracks.get(0);

        WebRTCSurfaceViewManager manager = manager(activity);
        ThemedReactContext themed = new ThemedReactContext(context, activity);
        WebRTCSurfaceView local = manager.createView(themed);
        WebRTCSurfaceView remote = manager.createView(themed);
        WebRTCSurfaceView presentation = manager.createView(themed);
        manager.setViewType(local, "local");
        manager.setViewType(remote, "remote");
        manager.setViewType(presentation, "presentation");
        // The local view gets the real stream id and the remote view an id with no stream, so only
        // the local view should become a sink.
        manager.setStreamURL(local, streamId[0]);
        manager.setStreamURL(remote, "unknown");
        assertSame(local, activity.getLocalVideoViewInstance());
        assertSame(remote, activity.getRemoteVideoViewInstance());
        assertSame(presentation, activity.getPresentationVideoViewInstance());
        assertTrue(shows(track, local));
        assertFalse(shows(track, remote));

        // Dropping the view clears the activity's local slot and takes its renderer off the track.
        manager.onDropViewInstance(local);
        assertNull(activity.getLocalVideoViewInstance());
        assertFalse(shows(track, local));
    }

    @Test // Job 25 rules: a view that changes type, or is replaced, no longer clears the newer view.
    public void replacedViewsKeepTheNewerOne() {
        MainActivity activity = TestApp.launch().get();
        ReactApplicationContext context = (ReactApplicationContext) TestApp.reactContext(activity);
        WebRTCSurfaceViewManager manager = manager(activity);
        ThemedReactContext themed = new ThemedReactContext(context, activity);
        WebRTCSurfaceView first = manager.createView(themed);
        WebRTCSurfaceView second = manager.createView(themed);
        // Switching first from remote to local clears the remote slot it held.
        manager.setViewType(first, "remote");
        manager.setViewType(first, "local");
        assertNull(activity.getRemoteVideoViewInstance());
        // second now holds the local slot, so dropping first must leave second there.
        manager.setViewType(second, "local");
        manager.onDropViewInstance(first);
        assertSame(second, activity.getLocalVideoViewInstance());
    }
}
