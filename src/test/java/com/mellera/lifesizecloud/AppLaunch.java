package com.mellera.lifesizecloud;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Android, here Robolectric, creates MainApplication and MainActivity; React
 * builds its context and native modules on the main looper. Prints the modules and every event
 * the app sent to JavaScript. Run: mvn -q test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() {
        MainActivity activity = TestApp.launch().get();
        ReactContext context = TestApp.reactContext(activity);
        System.out.println("MainActivity running: " + activity.getComponentName().flattenToShortString());
        for (NativeModule module : context.getNativeModules()) {
            System.out.println("Native module: " + module.getName());
        }
        for (ReactContext.JSEvent event : context.getJSEvents()) {
            System.out.println("Sent to JavaScript: " + event.name + " " + event.data);
        }
    }
}
