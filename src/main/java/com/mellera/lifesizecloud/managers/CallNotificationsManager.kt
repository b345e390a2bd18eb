package com.mellera.lifesizecloud.managers

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import timber.log.Timber

/**
 * A manager for call notifications.
 */
object CallNotificationsManager {

	/** An instance of the PreferencesManager class. */
	private var mPreferencesManager: PreferencesManager? = null

	/** Get the user's preference setting for call notifications. */
	private fun getCallPreference(context: Context): Boolean {
		mPreferencesManager ?: run { mPreferencesManager = PreferencesManager(context) }
		return mPreferencesManager!!.provideCallNotificationsVisibility().get()
	}

	/**
	 * Set the user's preference setting for call notifications.
	 *
	 * @param context   The context to use to access the preferences.
	 * @param isVisible True to show call notifications, false otherwise.
	 */
	@JvmStatic
	fun setCallPushNotificationVisibility(context: Context, isVisible: Boolean) {
		mPreferencesManager ?: run { mPreferencesManager = PreferencesManager(context) }
		mPreferencesManager!!.provideCallNotificationsVisibility().set(isVisible)
	}

	/**
	 * Show an incoming call notification, unless the user has turned call notifications off.
	 *
	 * @param builder   The configured notification builder.
	 * @param context   The context to use to access system resources.
	 * @param extension The caller's extension.
	 * @param id        The notification's id.
	 */
	@JvmStatic
	fun standardCallNotification(builder: NotificationCompat.Builder, context: Context, extension: String?, id: Int) {
		Timber.d("standardCallNotification: %s, %s", extension, id)
		if (getCallPreference(context)) {
			(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, builder.build())
		}
	}

	/**
	 * Show a missed call notification.
	 *
	 * @param builder     The configured notification builder.
	 * @param context     The context to use to access system resources.
	 * @param title       The notification's title.
	 * @param displayName The caller's name, shown as the notification's text.
	 * @param id          The notification's id.
	 */
	@JvmStatic
	fun missedCallNotification(builder: NotificationCompat.Builder, context: Context, title: String?, displayName: String, id: Int) {
		Timber.d("missedCallNotification: %s, %s", displayName, id)
		builder.setContentTitle(title)
			.setContentText(displayName)
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, builder.build())
	}

	/**
	 * Dismiss the incoming call notification.
	 *
	 * @param context The context to use to access system resources.
	 */
	@JvmStatic
	fun dismissCallNotifications(context: Context?) {
		Timber.d("dismissCallNotifications")
		// A null context makes this a no-op.
		context ?: return
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(1)
	}

	/**
	 * Dismiss the missed call notification.
	 *
	 * @param context The context to use to access system resources.
	 */
	@JvmStatic
	fun dismissMissedCallNotification(context: Context) {
		Timber.d("dismissMissedCallNotification")
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(4)
	}
}
