package com.mellera.lifesizecloud.util

import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.zennevik.mobile.core.utils.ReactNativeEventUtil

/**
 * Tells JavaScript whether a phone call is in progress (ringing or off-hook).
 */
object TelephonyUtils {

    /** The filter for phone call state changes. */
    fun getIntentFilter(): IntentFilter {
        return IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
    }

    /** Reads the state from a phone state change broadcast and sends it to JavaScript. */
    fun onTelephonyExtraStateReceived(reactContext: ReactContext?, intent: Intent) {
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        val isInCall = state == TelephonyManager.EXTRA_STATE_OFFHOOK || state == TelephonyManager.EXTRA_STATE_RINGING
        sendTelephonyCallState(reactContext, isInCall)
    }

    /**
     * Sends the given TelephonyManager.CALL_STATE_* to JavaScript.
     *
     * @return True while a phone call is in progress.
     */
    fun getCurrentTelephonyCallState(reactContext: ReactContext?, callState: Int): Boolean {
        val isInCall = callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING
        sendTelephonyCallState(reactContext, isInCall)
        return isInCall
    }

    private fun sendTelephonyCallState(reactContext: ReactContext?, isInCall: Boolean) {
        val params = Arguments.createMap()
        params.putBoolean("isInCall", isInCall)
        ReactNativeEventUtil.sendEvent(reactContext, "WEBRTC_telephonyCallStateChanged", params)
    }
}
