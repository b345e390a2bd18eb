// Stand-in for SoLoader (React Native's native library loader). On the JVM there is no native
// library to load, so init only records that it ran.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static volatile boolean sInitialized;

    public static void init(Context context, ExternalSoMapping externalSoMapping) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
