// Stand-in for React Native: what the activity's React root view would be built from; no root view
// is built here.
package com.facebook.react;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {

    public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    }
}
