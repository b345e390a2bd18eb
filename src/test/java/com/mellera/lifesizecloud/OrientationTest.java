/*
 * Tests the orientation link between MainActivity and JavaScript. Configuration changes become
 * WEBRTC_orientationChanged events, and WebRTCBridge sets the activity's requested orientation.
 * The landscape helper turns every such event sent so far into its isLandscape flag, in send
 * order. Tests therefore compare counts and indexes before and after each change.
 */
package com.mellera.lifesizecloud;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    private static List<Boolean> landscape(ReactContext context) {
        List<Boolean> values = new ArrayList<>();
        for (Object data : TestApp.events(context, "WEBRTC_orientationChanged")) {
            values.add(((ReadableMap) data).getBoolean("isLandscape"));
        }
        return values;
    }

    @Test // Job 4: a configuration change sends the orientation, only while focused and landscape only when both agree.
    public void configurationChangeSendsOrientation() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        ReactContext context = TestApp.reactContext(activity);
        // Events already sent during launch are counted, so the indexes used later start after
        // them.
        int sent = landscape(context).size();
        // The configurations are copies of the activity's current one, so only orientation differs
        // between them.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;

        controller.configurationChange(land);
        // Without window focus, the change sends no event.
        assertEquals(sent, landscape(context).size());

        activity.onWindowFocusChanged(true);
        controller.configurationChange(land);
        // Index sent is the first event after the launch events.
        assertEquals(Boolean.TRUE, landscape(context).get(sent));

        // Calling onConfigurationChanged directly, without the controller, still sends an event.
        activity.onConfigurationChanged(portrait);
        assertEquals(Boolean.FALSE, landscape(context).get(sent + 1));
    }

    @Test // Job 4: JavaScript turns rotation off and on.
    public void javaScriptSetsRequestedOrientation() {
        MainActivity activity = TestApp.launch().get();
        WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
        bridge.disableOrientationChanges();
        // NOSENSOR stops sensor rotation; UNSPECIFIED hands the choice back to the system.
        assertEquals(SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        bridge.enableOrientationChanges();
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
