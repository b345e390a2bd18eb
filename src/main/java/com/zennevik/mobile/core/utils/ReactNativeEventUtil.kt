package com.zennevik.mobile.core.utils

import android.content.res.Configuration

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

object ReactNativeEventUtil {

    /**
     * Emits the event to JavaScript. Nothing is sent without a context or before its catalyst
     * instance is active.
     */
    @JvmStatic
    fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap?) {
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            return
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Tells JavaScript whether the context's current configuration is landscape.
     */
    @JvmStatic
    fun sendOrientation(reactContext: ReactContext?) {
        reactContext ?: return
        val params = Arguments.createMap()
        params.putBoolean(
            "isLandscape",
            reactContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        )
        sendEvent(reactContext, "WEBRTC_orientationChanged", params)
    }
}
