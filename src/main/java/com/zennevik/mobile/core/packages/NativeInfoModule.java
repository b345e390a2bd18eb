package com.zennevik.mobile.core.packages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.zennevik.mobile.core.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the app's version and the device's model and Android version as constants.
 */
public class NativeInfoModule extends ReactContextBaseJavaModule {

    private static final String NAME = "NativeInfo";

    public NativeInfoModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * versionCode is the long version code from API 28 and the int one below it.
     */
    @Override
    public Map<String, Object> getConstants() {
        final ReactApplicationContext context = getReactApplicationContext();
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
        final Map<String, Object> constants = new HashMap<>();
        constants.put("versionName", packageInfo.versionName);
        constants.put("versionCode", DeviceUtils.INSTANCE.isAtLeastPie()
                ? packageInfo.getLongVersionCode()
                : (long) packageInfo.versionCode);
        constants.put("model", Build.MODEL);
        constants.put("androidVersion", Build.VERSION.RELEASE);
        return constants;
    }
}
