package com.mellera.lifesizecloud.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.IntentCompat

/**
 * Receives the deleted presentation notification and posts it again while the presentation goes on.
 */
class PresentationNotificationReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		val notification = IntentCompat.getParcelableExtra(intent, "PRESENTATION_NOTIFICATION", Notification::class.java) ?: return
		// ZennevikMediaProjectionService starts in the foreground with id 5.
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(5, notification)
	}
}
