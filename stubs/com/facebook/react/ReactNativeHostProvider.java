// Stand-in for React Native: the Java half of ReactApplication, so that Kotlin sees the
// getReactNativeHost() getter as the property reactNativeHost.
package com.facebook.react;

public interface ReactNativeHostProvider {
    ReactNativeHost getReactNativeHost();
}
