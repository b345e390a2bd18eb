// Stand-in for React Native: the old-architecture host; it keeps the one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Makes the manager once on first use and keeps it; React Native builds it through an overridable
 * createReactInstanceManager step, which this stub lacks.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    @Nullable
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(this);
        }
        return mReactInstanceManager;
    }

    protected final Application getApplication() {
        return mApplication;
    }

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();

    public abstract boolean getUseDeveloperSupport();
}
