// Stand-in for React Native: the new-architecture (bridgeless) host. This app runs the old
// architecture (ReactNativeHost), so nothing is asked of it.
package com.facebook.react;

public interface ReactHost {
}
