// Stand-in for SoLoader (React Native's native library loader). On the JVM there is no native
// library to load, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, ExternalSoMapping externalSoMapping) {
    }
}
