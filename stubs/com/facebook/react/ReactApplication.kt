// Stand-in for React Native: the Application that holds the React Native hosts.
package com.facebook.react

interface ReactApplication : ReactNativeHostProvider {
    val reactHost: ReactHost
}
