// Stand-in for React Native: the default ReactNativeHost with the new-architecture and Hermes flags.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {

    protected abstract val isNewArchEnabled: Boolean

    protected abstract val isHermesEnabled: Boolean
}
