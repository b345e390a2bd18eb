// Stand-in for React Native: builds the application's React context (native modules and view
// managers from the host's packages) and hands the activity's lifecycle to it.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("rawtypes")
public class ReactInstanceManager {
    private final ReactNativeHost mReactNativeHost;
    private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    @Nullable
    private volatile ReactContext mCurrentReactContext;
    @Nullable
    private Activity mCurrentActivity;
    private boolean mResumed;
    private boolean mCreating;

    ReactInstanceManager(ReactNativeHost reactNativeHost) {
        mReactNativeHost = reactNativeHost;
    }

    /** Null until the context has been built. */
    @Nullable
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.remove(listener);
    }

    /** The view managers made from the host's packages (empty until the context is built). */
    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }

    /**
     * From ReactActivity.onCreate. As in React Native, the context is built on the main looper
     * after onCreate has returned, so listeners added in onCreate are told.
     */
    public void onHostCreate(Activity activity) {
        mCurrentActivity = activity;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.setCurrentActivity(activity);
        } else if (!mCreating) {
            mCreating = true;
            new Handler(Looper.getMainLooper()).post(this::setupReactContext);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        mResumed = false;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostPause();
        }
    }

    /** Only the current activity's destruction reaches the context. */
    public void onHostDestroy(Activity activity) {
        if (activity != mCurrentActivity) {
            return;
        }
        mCurrentActivity = null;
        mResumed = false;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostDestroy();
        }
    }

    /** React Native's Linking: an intent's data reaches JavaScript as a "url" event. */
    public void onNewIntent(Intent intent) {
        ReactContext context = mCurrentReactContext;
        if (context == null || intent.getData() == null) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("url", intent.getData().toString());
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("url", params);
    }

    private void setupReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mReactNativeHost.getApplication());
        context.setCurrentActivity(mCurrentActivity);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mReactNativeHost.getPackages()) {
            modules.addAll(reactPackage.createNativeModules(context));
            mViewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.initializeWithModules(modules);
        mCurrentReactContext = context;
        if (mResumed) {
            context.onHostResume(mCurrentActivity);
        }
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(context);
        }
    }
}
