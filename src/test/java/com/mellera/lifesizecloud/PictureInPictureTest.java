/*
 * Tests picture-in-picture during a call. inCall sets up every condition MainActivity checks
 * before entering PiP: the app-op, the system feature, an interactive screen and a remote video
 * view. Tests can then remove one condition at a time. The PiP buttons are found by rebuilding the
 * same broadcast PendingIntent with FLAG_NO_CREATE, which returns one only if the app already made
 * it. Pressing a button sends a broadcast whose effect shows up as events sent to JavaScript.
 * MainApplication.mode is checked after each PiP change.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.os.Process;

import com.facebook.react.bridge.ReactContext;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.mellera.lifesizecloud.reactNative.WebRTCSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PictureInPictureTest {

    private static MainActivity inCall(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // The app-op mode is set for this app's uid and package, matching how the activity's check
        // looks it up.
        allowPip(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // A new surface view counts as remote video; pipRules clears it to show that PiP is
        // refused without one.
        activity.setRemoteVideoViewInstance(new WebRTCSurfaceView(activity));
        return activity;
    }

    private static void allowPip(Activity activity, int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The PiP window's button for that control, as PictureInPictureMode made it (null if never made). */
    private static PendingIntent button(Activity activity, int control) {
        // Request code and the "pip_action" intent with this package must match what
        // PictureInPictureMode built, since PendingIntent matching compares the request code and
        // intent but not extras. FLAG_NO_CREATE makes this return null instead of creating one.
        return PendingIntent.getBroadcast(activity, control, new Intent("pip_action").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void pressButtons(Activity activity) throws Exception {
        // send throws NullPointerException here if the button was never made.
        button(activity, 1).send();
        button(activity, 2).send();
        // Control 3 has no button, so it is broadcast directly with the extra_control value.
        // assertPressed counts only the mute and end-call events.
        activity.sendBroadcast(new Intent("pip_action").setPackage(activity.getPackageName()).putExtra("extra_control", 3));
        // The broadcasts are delivered on the main looper, so idling runs the receiver before the
        // events are counted.
        TestApp.idle();
    }

    private static void assertPressed(ReactContext context, int times) {
        assertEquals(times, TestApp.events(context, "WEBRTC_toggleMuteFromPip").size());
        assertEquals(times, TestApp.events(context, "WEBRTC_endCallFromPip").size());
    }

    @Test // Job 6: leaving during a call enters PiP; its buttons reach JavaScript until PiP ends.
    public void leavingDuringCallEntersPip() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = inCall(controller);
        ReactContext context = TestApp.reactContext(activity);
        MainApplication app = (MainApplication) activity.getApplication();
        Configuration config = activity.getResources().getConfiguration();

        // userLeaving calls onUserLeaveHint, which enters PiP because every condition from inCall
        // holds.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The mode-change callback is invoked by hand to run the activity's enter handling.
        activity.onPictureInPictureModeChanged(true, config);
        assertEquals(1, TestApp.events(context, "WEBRTC_enteredPipMode").size());
        // mode is 2 while in PiP and 1 after leaving it. In pipRules, where PiP never started, it
        // is 0.
        assertEquals(2, app.mode);
        pressButtons(activity);
        assertPressed(context, 1);

        activity.onPictureInPictureModeChanged(false, config);
        assertEquals(1, app.mode);
        pressButtons(activity);
        assertPressed(context, 1);
    }

    @Test // Job 6: JavaScript sets the PiP actions and brings the call back from PiP.
    public void javaScriptUpdatesActionsAndLeavesPip() {
        MainActivity activity = inCall(TestApp.launch());
        WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
        bridge.updatePictureInPictureModeActions(true);
        assertNotNull(button(activity, 1));
        assertNotNull(button(activity, 2));

        bridge.leavePictureInPictureMode();
        // Before PiP is reported as entered, leaving does nothing and no activity is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        bridge.leavePictureInPictureMode();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test // Job 6 rules: PiP needs remote video, the app-op, a screen that is on, no capture request pending and the feature.
    public void pipRules() {
        MainActivity activity = inCall(TestApp.launch());
        WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        assertTrue(activity.canEnterPiPMode());

        WebRTCSurfaceView remote = activity.getRemoteVideoViewInstance();
        activity.setRemoteVideoViewInstance(null);
        assertFalse(activity.canEnterPiPMode());
        activity.setRemoteVideoViewInstance(remote);

        // A pending screen-capture request blocks PiP and clears the enabled flag until its result
        // arrives; a cancel is enough to clear the block.
        bridge.requestScreenCapturePermission();
        assertFalse(activity.canEnterPiPMode());
        assertFalse(activity.isPictureInPictureModeEnabled());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.canEnterPiPMode());

        shadowOf(power).setIsInteractive(false);
        assertFalse(activity.canEnterPiPMode());
        shadowOf(power).setIsInteractive(true);

        // With the app-op errored, updating the actions creates no button.
        allowPip(activity, AppOpsManager.MODE_ERRORED);
        assertFalse(activity.canEnterPiPMode());
        bridge.updatePictureInPictureModeActions(false);
        assertNull(button(activity, 1));
        allowPip(activity, AppOpsManager.MODE_ALLOWED);

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        // Without the feature, onUserLeaveHint does not enter PiP, even though every other check
        // passes.
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        // Reporting a PiP exit that was never preceded by an entry leaves mode at 0.
        assertEquals(0, ((MainApplication) activity.getApplication()).mode);
    }
}
