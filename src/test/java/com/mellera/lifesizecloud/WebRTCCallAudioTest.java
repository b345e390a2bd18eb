/*
 * Tests the call audio set up by WebRTCBridge and ZennevikAudioManager against Robolectric shadows
 * of the audio, sensor, Bluetooth and telephony services. Permissions, features, a proximity
 * sensor, output devices and Bluetooth state are arranged before the bridge acts. Results are read
 * from AudioManager's mode, speakerphone, microphone and SCO flags, or from events sent to
 * JavaScript. Device changes arrive as headset broadcasts, sensor events and added output devices,
 * followed by idling where a receiver must run.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.managers.ZennevikAudioManager;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WebRTCCallAudioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used for setting devices and for reading the audio state that the code under test leaves
     * behind.
     */
    private final AudioManager am = app.getSystemService(AudioManager.class);

    private static WebRTCBridge bridge() {
        // Each call launches a new MainActivity and returns its WebRTCBridge.
        return TestApp.module(TestApp.launch().get(), WebRTCBridge.class);
    }

    private void headset(int state, AudioDeviceInfo... devices) {
        // The device list is set before the broadcast so the plug handling sees it, and headset(0)
        // with no devices models an unplug.
        shadowOf(am).setOutputDevices(Arrays.asList(devices));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Lets the broadcast receiver run before the caller asserts.
        TestApp.idle();
    }

    @Test // 21: startWebRTC needs every mandatory permission and starts call audio
    public void startWebRTCStartsCallAudio() {
        // Bluetooth unsupported and the microphone muted beforehand show that startWebRTC itself
        // picks the speaker and unmutes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        am.setMicrophoneMute(true);
        MainActivity a = TestApp.launch().get();
        WebRTCBridge b = TestApp.module(a, WebRTCBridge.class);
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        b.startWebRTC("sip:1", "Ann");
        // Without CAMERA the call does not start: no callStarted event, and the mode stays normal.
        assertTrue(TestApp.events(TestApp.reactContext(a), "WEBRTC_callStarted").isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        b.startWebRTC("sip:1", "Ann");
        List<Object> started = TestApp.events(TestApp.reactContext(a), "WEBRTC_callStarted");
        // With CAMERA granted, one event carries the dial string and display name, and audio
        // switches to communication mode on the speaker.
        assertEquals("[{dialString=sip:1, displayName=Ann}]", started.toString());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isMicrophoneMute());
    }

    @Test // 21: speaker, earpiece while the proximity sensor is near, wired headset
    public void audioRoutesBySensorAndWiredHeadset() {
        // The sensor's maximum range is 5, so a reading of 0 is near and a reading of 5 is far.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(sensor);
        WebRTCBridge b = bridge();
        b.setupAndroidAudio();
        assertTrue(am.isSpeakerphoneOn());
        // Two near readings in a row both keep the earpiece, so a repeated event does not flip
        // back to the speaker.
        for (int i = 0; i < 2; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f}).build());
            assertFalse(am.isSpeakerphoneOn());
        }
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {5f}).build());
        assertTrue(am.isSpeakerphoneOn());

        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Plugging in a wired headset keeps communication mode, turns the speaker off and leaves
        // no sensor listener. Unplugging returns to the speaker.
        headset(1, wired);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        headset(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        // After the call no device change takes the audio again.
        b.shutdownPeerConnection();
        // After shutdownPeerConnection the mode is normal, and adding a wired output device leaves
        // it normal.
        shadowOf(am).addOutputDevice(wired, true);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test // 21: an audio manager started again after close() still follows the proximity sensor
    public void audioManagerStartsAgainAfterClose() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(sensor);
        int[] changes = {0};
        // The callback counts device changes. It is reset after close so the count shows the
        // second start reporting changes again.
        ZennevikAudioManager manager = ZennevikAudioManager.Companion.create(app, () -> changes[0]++);
        manager.start();
        manager.close();
        changes[0] = 0;
        manager.start();
        assertTrue(changes[0] > 0);
        // A near reading after the restart selects EARPIECE, so the sensor is followed again after
        // close.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f}).build());
        assertEquals(ZennevikAudioManager.AudioDevice.EARPIECE, manager.getSelectedAudioDevice());
    }

    @Test // 21: a connected Bluetooth headset takes the audio once BLUETOOTH_CONNECT is granted
    public void bluetoothHeadsetTakesAudio() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A bonded device and a connected HEADSET profile make a Bluetooth headset available.
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        WebRTCBridge b = bridge();
        // Without BLUETOOTH_CONNECT the first setup keeps the speaker. After the grant, a second
        // setup moves audio to SCO, which shutdownPeerConnection turns off.
        b.setupAndroidAudio();
        assertTrue(am.isSpeakerphoneOn());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        b.setupAndroidAudio();
        assertFalse(am.isSpeakerphoneOn());
        assertTrue(am.isBluetoothScoOn());
        b.shutdownPeerConnection();
        assertFalse(am.isBluetoothScoOn());
    }

    @Test // 24: phone-state broadcasts and the state read on resume reach JavaScript
    public void phoneCallStateReachesJavaScript() {
        ActivityController<MainActivity> c = TestApp.launch();
        ReactContext context = TestApp.reactContext(c.get());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each broadcast requires READ_PHONE_STATE of its receiver and is idled, giving isInCall
        // true for OFFHOOK and false for IDLE.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state), Manifest.permission.READ_PHONE_STATE);
            TestApp.idle();
        }
        // With the call state OFFHOOK, the activity resumes twice, before and after
        // READ_BASIC_PHONE_STATE is granted. Three events in total mean only one of these resumes
        // adds the final true.
        shadowOf(c.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        c.pause().resume();
        shadowOf(app).grantPermissions(Manifest.permission.READ_BASIC_PHONE_STATE);
        c.pause().resume();
        List<Boolean> inCall = new ArrayList<>();
        for (Object e : TestApp.events(context, "WEBRTC_telephonyCallStateChanged")) {
            inCall.add(((ReadableMap) e).getBoolean("isInCall"));
        }
        assertEquals(Arrays.asList(true, false, true), inCall);

        // An activity created again gets the receiver again.
        c.pause().stop().destroy();
        TestApp.launch();
        int sent = TestApp.events(context, "WEBRTC_telephonyCallStateChanged").size();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING), Manifest.permission.READ_PHONE_STATE);
        TestApp.idle();
        // Exactly one more event shows the RINGING broadcast was handled once after the relaunch.
        assertEquals(sent + 1, TestApp.events(context, "WEBRTC_telephonyCallStateChanged").size());
    }
}
