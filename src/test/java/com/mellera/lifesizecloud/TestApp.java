package com.mellera.lifesizecloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, and reads what reached the JavaScript side. */
public final class TestApp {

    private TestApp() {
    }

    /** MainActivity through create, start, resume and visible; the main looper then builds React. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ReactContext reactContext(MainActivity activity) {
        return ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    public static <T extends NativeModule> T module(MainActivity activity, Class<T> type) {
        return reactContext(activity).getNativeModule(type);
    }

    /** The data of each event of that name that JavaScript received, in order. */
    public static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        for (ReactContext.JSEvent event : context.getJSEvents()) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }
}
