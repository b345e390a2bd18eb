/*
 * Checks device-facing React modules looked up on a launched MainActivity: WebRTCBridge's
 * locale-based language and the NativeInfo and Vibrate modules. TestApp.module returns the module
 * instance, which the tests call directly the way JavaScript would.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.zennevik.mobile.core.packages.NativeInfoModule;
import com.zennevik.mobile.core.packages.VibrateModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {

    // Job 16: the language constant and getLanguage follow the current locale.
    @Test
    @Config(qualifiers = "de")
    public void language() {
        WebRTCBridge bridge = TestApp.module(TestApp.launch().get(), WebRTCBridge.class);
        assertEquals("de", bridge.getConstants().get("language"));
        // A one-slot array lets the callback lambda store its arguments. The expected {null, "de"}
        // has null first and the language second.
        Object[][] answer = new Object[1][];
        bridge.getLanguage(args -> answer[0] = args);
        assertArrayEquals(new Object[] {null, "de"}, answer[0]);
    }

    // Job 26: NativeInfo constants and Vibrate.
    @Test
    public void nativeInfoAndVibrate() {
        MainActivity activity = TestApp.launch().get();
        // The Build values are set after launch and before getConstants, and the assertion expects
        // exactly these values back.
        ShadowBuild.setModel("Zen One");
        ShadowBuild.setVersionRelease("15");
        Map<String, Object> constants = TestApp.module(activity, NativeInfoModule.class).getConstants();
        // versionCode is expected as a Long, so an Integer in the map would fail the equality
        // check.
        assertEquals(Map.of("versionName", "1.0", "versionCode", 1L, "model", "Zen One", "androidVersion", "15"),
                constants);
        TestApp.module(activity, VibrateModule.class).vibrate(250);
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // ShadowVibrator records the duration in milliseconds handed to the vibrator.
        assertEquals(250, vibrator.getMilliseconds());
    }
}
