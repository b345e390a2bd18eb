/*
 * Test helpers that launch MainActivity as Android would, reach its React context and native
 * modules, read events sent to JavaScript, and build the map and array arguments that JavaScript
 * passes. launch comes first, since reactContext, module and events read the context whose build
 * runs on the main looper. field and RecordingPromise let tests read private state and promise
 * results.
 */
package com.mellera.lifesizecloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;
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
        // Runs the queued lifecycle work, which builds React. Before this, the context that the
        // other helpers read may not exist yet.
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the tasks currently due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ReactContext reactContext(MainActivity activity) {
        // Returns whatever context the instance manager holds at this moment, so it relies on
        // launch having idled first.
        return ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    public static <T extends NativeModule> T module(MainActivity activity, Class<T> type) {
        return reactContext(activity).getNativeModule(type);
    }

    /** The data of each event of that name that JavaScript received, in order. */
    public static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        // Matches names exactly and keeps arrival order.
        for (ReactContext.JSEvent event : context.getJSEvents()) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }

    /** A map as JavaScript passes one: keys and values alternate. */
    public static JavaOnlyMap map(Object... keysAndValues) {
        JavaOnlyMap m = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys sit at even positions, so an odd-length argument list throws on the last key.
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean) {
                m.putBoolean(key, (Boolean) v);
            } else if (v instanceof Number) {
                m.putDouble(key, ((Number) v).doubleValue());
            } else if (v instanceof String) {
                m.putString(key, (String) v);
            } else if (v instanceof ReadableMap) {
                m.putMap(key, (ReadableMap) v);
            } else {
                m.putArray(key, (ReadableArray) v);
            }
        }
        return m;
    }

    public static JavaOnlyArray list(Object... items) {
        JavaOnlyArray a = new JavaOnlyArray();
        for (Object v : items) {
            // Non-strings are treated as maps, so any other item type throws ClassCastException.
            if (v instanceof String) {
                a.pushString((String) v);
            } else {
                a.pushMap((ReadableMap) v);
            }
        }
        return a;
    }

    /** Follows a chain of private fields, each looked up in its object's class or superclasses. */
    public static Object field(Object o, String... names) throws Exception {
        for (String name : names) {
            // Each lookup starts at the runtime class of the current object, and the value found
            // becomes the object for the next name, so field(x, "a", "b") reads x.a.b.
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    o = f.get(o);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        }
        return o;
    }

    /** A promise that keeps what it was resolved or rejected with. */
    public static class RecordingPromise implements Promise {
        /**
         * Null until resolve runs. code and message stay null unless reject runs.
         */
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object v) {
            value = v;
        }

        @Override
        public void reject(String c, String m) {
            code = c;
            message = m;
        }

        public ReadableMap map() {
            return (ReadableMap) value;
        }

        public ReadableMap transceiver(int i) {
            // Expects the resolved value to be a map holding state.transceivers, and returns entry
            // i of that array.
            return map().getMap("state").getArray("transceivers").getMap(i);
        }
    }
}
