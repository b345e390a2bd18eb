// Stand-in for React Native: the default activity delegate, which also records whether Fabric is on.
package com.facebook.react.defaults;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    private final boolean mFabricEnabled;

    public DefaultReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
        mFabricEnabled = fabricEnabled;
    }

    protected boolean isFabricEnabled() {
        return mFabricEnabled;
    }
}
