// Stand-in for React Native: holds what the activity's React root view would be built from.
package com.facebook.react;

import android.app.Activity;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {
    private final Activity mActivity;
    @Nullable
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected Activity getPlainActivity() {
        return mActivity;
    }

    @Nullable
    public String getMainComponentName() {
        return mMainComponentName;
    }
}
