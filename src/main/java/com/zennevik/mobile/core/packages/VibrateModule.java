package com.zennevik.mobile.core.packages;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zennevik.mobile.core.utils.DeviceUtils;

/**
 * Lets JS vibrate the device. Needs the VIBRATE permission.
 */
public class VibrateModule extends ReactContextBaseJavaModule {

    private static final String NAME = "Vibrate";

    public VibrateModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Vibrates once at the default strength. VibrationEffect exists from API 26; older devices
     * use the deprecated duration call.
     */
    @ReactMethod
    public void vibrate(int milliseconds) {
        final Vibrator vibrator = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (DeviceUtils.INSTANCE.isAtLeastOreo()) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
