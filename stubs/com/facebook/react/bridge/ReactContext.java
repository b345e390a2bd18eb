// Stand-in for React Native: the context native modules share. No JavaScript runs here: events
// emitted through the device event emitter are kept (getJSEvents) and printed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
    private final List<JSEvent> mJSEvents = new CopyOnWriteArrayList<>();
    private volatile Activity mCurrentActivity;
    private volatile boolean mResumed;
    private volatile boolean mActive;

    public ReactContext(Context base) {
        super(base);
    }

    public boolean hasCurrentActivity() {
        return getCurrentActivity() != null;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    /** As in React Native, a listener added while the host is resumed hears onHostResume at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        if (mResumed) {
            listener.onHostResume();
        }
    }

    @Nullable
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /** Answers DeviceEventManagerModule.RCTDeviceEventEmitter, which records each event here. */
    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            mJSEvents.add(new JSEvent(eventName, data));
            System.out.println("JS event: " + eventName + " " + data);
        };
        return jsInterface.cast(emitter);
    }

    /** Every event emitted to JavaScript so far, in order. */
    public List<JSEvent> getJSEvents() {
        return mJSEvents;
    }

    // Called by the host (ReactInstanceManager) and its launcher.

    /** The native modules made from the host's packages, in package order. */
    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public void setCurrentActivity(@Nullable Activity activity) {
        mCurrentActivity = activity;
    }

    /** Registers the created modules; the context is active from then on. */
    public void initializeWithModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
        mActive = true;
    }

    public void onHostResume(@Nullable Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    /** One event sent to JavaScript. */
    public static final class JSEvent {
        public final String name;
        public final Object data;

        public JSEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }
}
