package com.mellera.lifesizecloud.managers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.zennevik.mobile.core.utils.DeviceUtils
import com.zennevik.mobile.core.utils.StringUtil
import com.mellera.lifesizecloud.R
import com.mellera.lifesizecloud.services.CalendarNotificationReceiver
import com.mellera.lifesizecloud.util.NotificationUtils
import com.mellera.lifesizecloud.util.prefs.BooleanPreference

import timber.log.Timber

/**
 * A manager for calendar notifications.
 */
object CalendarNotificationsManager {

	/** The pending intents of the scheduled calendar alarms. */
	private val mPendingCalendarIntentList = mutableListOf<PendingIntent>()
	/** The user's preference for showing calendar notifications. */
	private var mAreCalendarNotificationsShownPref: BooleanPreference? = null
	/** An instance of the PreferencesManager class. */
	private var mPreferencesManager: PreferencesManager? = null

	/** Get the user's preference setting for calendar notifications. */
	private fun getCalendarPreference(context: Context): Boolean {
		// The PreferencesManager is created once, from whichever context arrives first, and reused
		// after that. The preference itself is fetched again on every call.
		mPreferencesManager ?: run { mPreferencesManager = PreferencesManager(context) }
		mAreCalendarNotificationsShownPref = mPreferencesManager?.provideCalendarNotificationsVisibility()
		// If no preference could be obtained, notifications are treated as disabled.
		return mAreCalendarNotificationsShownPref?.get() ?: false
	}

	/**
	 * Set the user's preference setting for calendar notifications.
	 *
	 * @param appContext The application context.
	 * @param isVisible True to show calendar notifications, false otherwise.
	 */
	@JvmStatic
	fun setCalendarNotificationVisibility(appContext: ReactApplicationContext, isVisible: Boolean) {
		// Called only to make sure mAreCalendarNotificationsShownPref is set up; its return value
		// is ignored.
		getCalendarPreference(appContext)
		// If the preference could not be obtained, the new value is silently dropped.
		mAreCalendarNotificationsShownPref?.set(isVisible)
	}

	/**
	 * Generate a notification.
	 *
	 * @param context            The context to use to access system resources.
	 * @param triggerAtMillis    The trigger time for the notification.
	 * @param title              The title of the calendar event for the notification.
	 * @param text               The message body for the calendar event for the notification.
	 * @param calendarEventId    The id of the calendar event for the notification.
	 * @param extension          The extension for the notification.
	 */
	@JvmStatic
	fun scheduleCalendarNotification(context: Context, triggerAtMillis: Long, title: String?, text: String?, calendarEventId: String, extension: String) {

		Timber.d("scheduleCalendarNotification: %s, %s, %s, %s, %s, %s", context, triggerAtMillis, title, text, calendarEventId, extension)

		// Create the notification
		val notificationBuilder = NotificationCompat.Builder(context, "zennevik_calendar_channel")
				.setSmallIcon(R.drawable.lifesizepushicon)
				.setContentTitle(StringUtil.parseUtf8String(title))
				.setContentText(StringUtil.parseUtf8String(text))
				.setAutoCancel(true)

		// From Oreo on, priority and sound come from the notification channel, so they are only
		// set on older versions.
		if (!DeviceUtils.isAtLeastOreo) {
			notificationBuilder
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSound(NotificationUtils.getRingtoneUri(context.packageName, true))
		}

		notificationBuilder.setContentTitle(StringUtil.parseUtf8String(title))

		// Create intent to launch the calendar notification from
		val calendarNotificationIntent = createLaunchFromCalendarIntent(calendarEventId, extension)
		// Set notification intent
		notificationBuilder.setContentIntent(PendingIntent.getActivity(context, DeviceUtils.uniqueId, calendarNotificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))

		// Store the notification to share between the calendar launch receiver
		// and the calendar notification receiver
		val notification = notificationBuilder.build()
		calendarNotificationIntent.putExtra("CALENDAR_NOTIFICATION", notification)

		// Pass the notification to the calendar receiver
		val calendarNotificationReceiverIntent = Intent(context, CalendarNotificationReceiver::class.java)
		// The built Notification goes into the broadcast so CalendarNotificationReceiver has it
		// when the alarm fires.
		calendarNotificationReceiverIntent.putExtra("CALENDAR_NOTIFICATION", notification)
		// Extras are not used when matching PendingIntents. If DeviceUtils.uniqueId repeats, the
		// earlier PendingIntent and its notification are returned instead of a new one.
		val operation = PendingIntent.getBroadcast(context, DeviceUtils.uniqueId, calendarNotificationReceiverIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

		Timber.d("Calendar notifications enabled: %s", getCalendarPreference(context))
		// When the user has turned calendar notifications off, nothing is scheduled and the built
		// notification is discarded.
		if (getCalendarPreference(context)) {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			// triggerAtMillis is wall-clock epoch time. RTC_WAKEUP with allow-while-idle fires
			// even in Doze and wakes the device.
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)

			// Kept so cancelCalendarNotifications can cancel the alarm. The list is held only in
			// memory, so alarms scheduled before a process restart are not in it.
			mPendingCalendarIntentList.add(operation!!)
		}
	}

	/**
	 * Create an intent that opens the calendar event of a notification.
	 *
	 * @param calendarEventId The id of the calendar event.
	 * @param extension       The extension for the calendar event.
	 */
	private fun createLaunchFromCalendarIntent(calendarEventId: String, extension: String): Intent {
		Timber.d("createLaunchFromCalendarIntent: %s, %s", calendarEventId, extension)
		var uri = "zennevik://calendar"
		if (StringUtil.isNotNullOrEmpty(calendarEventId)) {
			uri = "zennevik://calendar/$calendarEventId/$extension"
		} else {
			Timber.d("Calendar notification event id is invalid")
		}
		return Intent(Intent.ACTION_VIEW, Uri.parse(uri))
	}

	/**
	 * Dismiss calendar notifications.
	 *
	 * @param context The context to use to access system resources.
	 */
	@JvmStatic
	fun dismissCalendarNotifications(context: Context?) {
		Timber.d("dismissCalendarNotifications")
		// A null context makes this a no-op.
		context ?: return
		with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
			cancel(3)
		}
	}

	/**
	 * Cancel calendar notifications.
	 *
	 * @param context The context to use to access system resources.
	 */
	@JvmStatic
	fun cancelCalendarNotifications(context: Context?) {
		Timber.d("cancelCalendarNotifications")
		val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		for (i in 0 until mPendingCalendarIntentList.size) {
			alarmManager.cancel(mPendingCalendarIntentList[i])
		}
		// The list is emptied after cancelling, so a second call cancels nothing.
		mPendingCalendarIntentList.clear()
	}
}
