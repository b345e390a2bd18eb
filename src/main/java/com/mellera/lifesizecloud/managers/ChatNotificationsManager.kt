package com.mellera.lifesizecloud.managers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

import timber.log.Timber

/**
 * A manager for chat notifications.
 */
object ChatNotificationsManager {

	/** An instance of the PreferencesManager class. */
	private var mPreferencesManager: PreferencesManager? = null

	/** Get the user's preference setting for chat notifications. */
	private fun getChatPreference(context: Context): Boolean {
		mPreferencesManager ?: run { mPreferencesManager = PreferencesManager(context) }
		return mPreferencesManager!!.provideChatNotificationsVisibility().get()
	}

	/**
	 * Set the user's preference setting for chat notifications.
	 *
	 * @param context   The context to use to access the preferences.
	 * @param isVisible True to show chat notifications, false otherwise.
	 */
	@JvmStatic
	fun setChatPushNotificationVisibility(context: Context, isVisible: Boolean) {
		mPreferencesManager ?: run { mPreferencesManager = PreferencesManager(context) }
		mPreferencesManager!!.provideChatNotificationsVisibility().set(isVisible)
	}

	/**
	 * Show a chat notification.
	 *
	 * @param builder               The configured notification builder.
	 * @param contentIntent         The intent run when the notification is tapped.
	 * @param context               The context to use to access system resources.
	 * @param collapseKey           The notification's tag; a new message with the same tag replaces the shown one.
	 * @param id                    The notification's id.
	 * @param isRunningInBackground Whether the app is in the background. Only then is the notification shown.
	 */
	@JvmStatic
	fun standardChatNotification(builder: NotificationCompat.Builder, contentIntent: PendingIntent, context: Context,
								 collapseKey: String?, id: Int, isRunningInBackground: Boolean) {
		Timber.d("standardChatNotification: %s, %s, %s", collapseKey, id, isRunningInBackground)
		builder.setContentIntent(contentIntent)
		if (isRunningInBackground && getChatPreference(context)) {
			val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(collapseKey, id, builder.build())
		}
	}

	/**
	 * Dismiss chat notifications.
	 *
	 * @param context The context to use to access system resources.
	 */
	@JvmStatic
	fun dismissChatNotifications(context: Context?) {
		Timber.d("dismissChatNotifications")
		// A null context makes this a no-op.
		context ?: return
		with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
			// Chat notifications all have id 2, each under its own tag.
			activeNotifications.filter { it.id == 2 }.forEach { cancel(it.tag, it.id) }
		}
	}
}
