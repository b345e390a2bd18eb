package com.mellera.lifesizecloud.webrtc

import android.app.Activity
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational

import androidx.annotation.RequiresApi

import com.facebook.react.bridge.ReactContext

/**
 * The aspect ratio and actions of the picture-in-picture window.
 */
object PictureInPictureMode {

    /** The widest and tallest aspect ratios Android accepts for picture-in-picture. */
    private val MAX_ASPECT_RATIO = Rational(239, 100)
    private val MIN_ASPECT_RATIO = Rational(100, 239)

    /** "extra_control" values, handled by MainActivity's "pip_action" receiver. */
    private const val CONTROL_TOGGLE_MUTE = 1
    private const val CONTROL_END_CALL = 2

    /**
     * The activity window's aspect ratio, kept between 1:2.39 and 2.39:1.
     */
    @JvmStatic
    fun getRatio(activity: Activity): Rational {
        val decorView = activity.window.decorView
        val ratio = Rational(decorView.width, decorView.height)
        return when {
            ratio > MAX_ASPECT_RATIO -> MAX_ASPECT_RATIO
            ratio < MIN_ASPECT_RATIO -> MIN_ASPECT_RATIO
            else -> ratio
        }
    }

    /**
     * The picture-in-picture actions: toggle mute (shown per the mute state) and end call.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun updatePipActions(activity: Activity, reactContext: ReactContext?, mute: Boolean): List<RemoteAction> {
        val actions = ArrayList<RemoteAction>()
        val muteTitle = if (mute) "Unmute" else "Mute"
        val muteIcon = if (mute) android.R.drawable.ic_lock_silent_mode_off else android.R.drawable.ic_lock_silent_mode
        actions.add(RemoteAction(Icon.createWithResource(activity, muteIcon), muteTitle, muteTitle,
            createPipActionIntent(activity, CONTROL_TOGGLE_MUTE)))
        actions.add(RemoteAction(Icon.createWithResource(activity, android.R.drawable.ic_menu_close_clear_cancel),
            "End call", "End call", createPipActionIntent(activity, CONTROL_END_CALL)))
        return actions
    }

    /** A broadcast of "pip_action" to this app; the control doubles as the request code. */
    private fun createPipActionIntent(activity: Activity, control: Int): PendingIntent {
        val intent = Intent("pip_action").setPackage(activity.packageName).putExtra("extra_control", control)
        return PendingIntent.getBroadcast(activity, control, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
