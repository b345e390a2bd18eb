// Stand-in for React Native: makes the application's one (bridgeless) ReactHost.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public class DefaultReactHost {
    private static ReactHost sReactHost;

    public static synchronized ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        if (sReactHost == null) {
            // Ignores both arguments and makes an empty ReactHost, while React Native builds a
            // working host from the given ReactNativeHost.
            sReactHost = new ReactHost() {
            };
        }
        return sReactHost;
    }
}
