package com.mellera.lifesizecloud.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.IntentCompat

import timber.log.Timber

/**
 * Receives the calendar alarm scheduled by CalendarNotificationsManager and shows its notification.
 */
class CalendarNotificationReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		Timber.d("CalendarNotificationReceiver onReceive: %s", intent)
		val notification = IntentCompat.getParcelableExtra(intent, "CALENDAR_NOTIFICATION", Notification::class.java) ?: return
		// Calendar notifications use id 3, which dismissCalendarNotifications cancels.
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(3, notification)
	}
}
