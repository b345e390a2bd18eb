// Stand-in for React Native: the default activity delegate; Fabric is never on here.
package com.facebook.react.defaults;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
