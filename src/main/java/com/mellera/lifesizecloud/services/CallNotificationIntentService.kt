/*
 * Turns call notification actions into effects: "answer" clears the incoming call notification and
 * opens the app to join the call, "missed" clears the missed call notification and opens the app
 * for that caller, and "ignore" cancels the notification whose id the intent carries. Each start
 * handles one intent on the main thread and then stops itself.
 */
package com.mellera.lifesizecloud.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.mellera.lifesizecloud.managers.CallNotificationsManager
import com.mellera.lifesizecloud.util.NotificationUtils

import timber.log.Timber

/**
 * Handles the taps on and dismissals of the call notifications.
 */
class CallNotificationIntentService : Service() {

	/** Android lifecycle **/
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		intent?.let { processIntent(it) }
		// Each intent is handled at once, so the service stops after it.
		stopSelf(startId)
		// The system will not restart a killed service here, so no null intent is redelivered.
		return Service.START_NOT_STICKY
	}

	/** Android lifecycle **/
	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	/** Process the notification intent. **/
	private fun processIntent(intent: Intent) {
		Timber.d("CallNotificationIntentService processIntent: %s", intent)
		// A missing extension becomes "", as do the three call ids below, so the launch intents
		// get no nulls.
		val extension = intent.getStringExtra("extension") ?: ""
		// Any other action, or none, only leads to the stop.
		when (intent.action) {
			"answer" -> {
				CallNotificationsManager.dismissCallNotifications(this)
				startActivity(NotificationUtils.createLaunchFromIncomingCallIntent(extension,
					intent.getStringExtra("callId") ?: "",
					intent.getStringExtra("conferenceId") ?: "",
					intent.getStringExtra("callmanagerSourceId") ?: ""))
			}
			"missed" -> {
				CallNotificationsManager.dismissMissedCallNotification(this)
				startActivity(NotificationUtils.createLaunchFromMissedCallIntent(extension))
			}
			"ignore" -> {
				(getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(intent.getIntExtra("notificationId", 0))
			}
		}
	}
}
