package com.mellera.lifesizecloud.managers

import android.content.Context
import android.content.Intent

import com.zennevik.mobile.core.utils.DeviceUtils
import com.mellera.lifesizecloud.services.ZennevikMediaProjectionService

import timber.log.Timber

/**
 * A manager for the presentation (screen sharing) service and its notification.
 */
object PresentationNotificationsManager {

	/**
	 * Start the presentation service in the foreground. A null context makes this a no-op.
	 *
	 * @param context The context to start the service from.
	 */
	@JvmStatic
	fun startPresentationService(context: Context?) {
		Timber.d("startPresentationService: %s", context)
		context ?: return
		val intent = Intent(context, ZennevikMediaProjectionService::class.java)
		intent.action = "ACTION_START_FOREGROUND_SERVICE"
		if (DeviceUtils.isAtLeastOreo) {
			context.startForegroundService(intent)
		} else {
			context.startService(intent)
		}
	}

	/**
	 * Stop the presentation service. A null context makes this a no-op.
	 *
	 * @param context The context to reach the service from.
	 */
	@JvmStatic
	fun stopPresentationService(context: Context?) {
		Timber.d("stopPresentationService: %s", context)
		context ?: return
		val intent = Intent(context, ZennevikMediaProjectionService::class.java)
		intent.action = "ACTION_STOP_FOREGROUND_SERVICE"
		context.startService(intent)
	}
}
