package com.mellera.lifesizecloud.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zennevik.mobile.core.utils.DeviceUtils
import com.zennevik.mobile.core.utils.StringUtil
import com.mellera.lifesizecloud.R
import com.mellera.lifesizecloud.api.GcmChatMessagePayload
import com.mellera.lifesizecloud.api.GcmIncomingCallPayload
import com.mellera.lifesizecloud.managers.CallNotificationsManager
import com.mellera.lifesizecloud.managers.ChatNotificationsManager
import com.mellera.lifesizecloud.util.NotificationUtils
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException

import timber.log.Timber

/**
 * A GCM service definition.
 */
class ZennevikGcmListenerService : FirebaseMessagingService() {

	/** Android lifecycle **/
	override fun onCreate() {
		Timber.d("onCreate GcmListener")
		super.onCreate()
	}

	/** Android lifecycle **/
	override fun onDestroy() {
		Timber.d("onDestroy GcmListener")
		super.onDestroy()
	}

	/** Hands a new token to PushNotificationBridge's receiver, within this app only. **/
	override fun onNewToken(token: String) {
		sendBroadcast(Intent("GCM_TOKEN_RECEIVED").setPackage(packageName).putExtra("token", token))
	}

	override fun onMessageReceived(message: RemoteMessage) {
		Timber.d("onMessageReceived: %s", message)

		val data = message.data
		val json = if (data.isNullOrEmpty()) {
			Timber.e("Push notification message data is empty")
			return
		} else {
			// "zennevik_v2" takes precedence over "default". If both are missing, the message is
			// logged and dropped.
			data["zennevik_v2"] ?: data["default"] ?: run {
				Timber.e("Push notification payload is null")
				return
			}
		}

		// Determined before parsing. Call messages are only acted on while the app is in the
		// background.
		val isRunningInBackground = DeviceUtils.isRunningInBackground(this)

		val moshi = Moshi.Builder()
			.add(KotlinJsonAdapterFactory()) // Support Kotlin's data classes
			.build()
		val gcmChatMessageAdapter = moshi.adapter(GcmChatMessagePayload::class.java)
		Timber.d("Push notification payload: %s", json)

		// An IOException or a JsonDataException yields null, which falls through to the call
		// handling below.
		val gcmChatMessage = try {
			gcmChatMessageAdapter.fromJson(json)
		} catch (e: IOException) {
			Timber.e("Push notification chat json invalid: %s", e.message)
			null
		} catch (e: JsonDataException) {
			Timber.e("Push notification chat json invalid: %s", e.message)
			null
		}
		// Any type other than "chat" is treated as a possible call. In the foreground, such
		// messages are dropped.
		if (gcmChatMessage?.type == "chat") {
			// Collapse duplicate push notifications
			val collapseKey = message.collapseKey ?: data["collapse_key"]
			NotificationUtils.createNotificationChannel(applicationContext, "zennevik_chat_channel",
				"Zennevik Chat Notifications", true)
			sendChatNotification(gcmChatMessage, collapseKey, isRunningInBackground)
		} else if (isRunningInBackground) {
			// Use the call channel for incoming calls
			try {
				val gcmIncomingCallAdapter = moshi.adapter(GcmIncomingCallPayload::class.java)
				val incomingGcmCall = gcmIncomingCallAdapter.fromJson(json)
				Timber.d("GCM call notification: %s", incomingGcmCall)

				NotificationUtils.createNotificationChannel(applicationContext, "zennevik_call_channel",
					"Zennevik Call Notifications", false)

				// A payload that parses to null, or has no type, is only logged.
				if (incomingGcmCall?.type == null) Timber.e("Call notification message is null")
				else {
					// Types other than "call" are ignored.
					if (incomingGcmCall.type == "call") {
						if ("callAnswered" == incomingGcmCall.action) {
							Timber.d("Call answered elsewhere: %s", incomingGcmCall)
							// Dismiss call notifications upon incoming call answer and continue
							CallNotificationsManager.dismissCallNotifications(applicationContext)
						} else if ("ring" == incomingGcmCall.action) {
							// Incoming call ring logic
							CallNotificationsManager.dismissMissedCallNotification(applicationContext)
							sendIncomingCallNotification(incomingGcmCall)
						} else {
							// A cancelled or any other call action ends up as a missed call
							// Use the missed call channel for missed calls
							NotificationUtils.createNotificationChannel(applicationContext, "zennevik_missed_call_channel",
								"Zennevik Missed Call Notifications", true)

							// Runs on the main looper 2000 ms later. The ring notification is
							// dismissed before the missed-call one is posted, so the two never
							// show together.
							val handler = Handler(Looper.getMainLooper())
							handler.postDelayed({
								CallNotificationsManager.dismissCallNotifications(applicationContext)
								sendMissedCallNotification(incomingGcmCall)
							}, 2000)
						}
					}
				}
			} catch (e: IllegalStateException) {
				Timber.e("Push notification json invalid: %s", json)
			} catch (e: IOException) {
				Timber.e("Push notification json invalid: %s", json)
			} catch (e: JsonDataException) {
				Timber.e("Push notification json invalid: %s", json)
			}
		}
	}

	/**
	 * Add an incoming chat notification.
	 *
	 * @param gcmMsg               The chat notification message.
	 * @param collapseKey          The collapse key.
	 * @param isRunningInBackground Whether the app is running in the background.
	 */
	private fun sendChatNotification(gcmMsg: GcmChatMessagePayload?, collapseKey: String?, isRunningInBackground: Boolean) {
		Timber.d("sendChatNotification: %s, %s, %s", gcmMsg, collapseKey, isRunningInBackground)
		// Without a sender and a message body, no notification is shown.
		if (gcmMsg?.from == null || gcmMsg.message == null) {
			return
		}

		// Create the notification
		val notificationBuilder = NotificationCompat.Builder(this, "zennevik_chat_channel")
				.setSmallIcon(R.drawable.lifesizepushicon)
				.setContentTitle(gcmMsg.from?.displayName)
				.setContentText(gcmMsg.message)
				.setAutoCancel(true)

		if (!DeviceUtils.isAtLeastOreo) {
			notificationBuilder
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSound(NotificationUtils.getRingtoneUri(packageName, true))
		}

		// The count badge is shown only when more than one message is pending.
		if (gcmMsg.offlineMessageCount > 1) notificationBuilder.setNumber(gcmMsg.offlineMessageCount)

		// Create intent to launch the push notification from
		val pushNotificationIntent = NotificationUtils.createLaunchFromPushMessageIntent(gcmMsg.from?.extension)
		val pushNotificationPendingIntent = PendingIntent.getActivity(this, DeviceUtils.uniqueId, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

		// When there is no collapse key, the sender's extension is used, so messages from one
		// sender share a key.
		ChatNotificationsManager.standardChatNotification(notificationBuilder, pushNotificationPendingIntent, this, collapseKey ?: gcmMsg.from?.extension, 2, isRunningInBackground)
	}

	/**
	 * Add an incoming call notification.
	 *
	 * @param gcmCall The call notification message.
	 */
	private fun sendIncomingCallNotification(gcmCall: GcmIncomingCallPayload?) {
		Timber.d("sendIncomingCallNotification: %s", gcmCall)
		// Create the notification
		val notificationBuilder = NotificationCompat.Builder(this, "zennevik_call_channel")
				.setSmallIcon(R.drawable.lifesizepushicon)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(StringUtil.parseUtf8String(getString(R.string.incoming_call)) + " " + (gcmCall?.from?.displayName ?: ""))
				.setContentText(StringUtil.parseUtf8String(getString(R.string.action)))

		// Set notification intent
		val contentIntent = NotificationUtils.createCallNotificationIntent("answer", gcmCall, this)
		// These use request code 0 with FLAG_UPDATE_CURRENT. If intents compare equal apart from
		// extras, they share one PendingIntent, whose extras are replaced by the latest call.
		notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
		// Set dismiss intent
		val dismissIntent = NotificationUtils.createCallNotificationIntent("ignore", gcmCall, this)
		notificationBuilder.setDeleteIntent(PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

		if (!DeviceUtils.isAtLeastOreo) {
			notificationBuilder
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSound(NotificationUtils.getRingtoneUri(packageName, false))
		}

		CallNotificationsManager.standardCallNotification(notificationBuilder, this, gcmCall?.from?.extension, 1)
	}

	/**
	 * Get the configured missed call notification builder.
	 *
	 * @param gcmCall The call notification message.
	 */
	private fun getMissedCallNotificationBuilder(gcmCall: GcmIncomingCallPayload?): NotificationCompat.Builder {
		// Priority is set here on every version, but from Oreo on the channel's importance applies
		// instead.
		val notificationBuilder = NotificationCompat.Builder(this, "zennevik_missed_call_channel")
				.setSmallIcon(R.drawable.lifesizepushicon)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)

		// Set notification intent
		val contentIntent = NotificationUtils.createCallNotificationIntent("missed", gcmCall, this)
		notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

		// Set dismiss intent
		val dismissIntent = NotificationUtils.createCallNotificationIntent("ignore", gcmCall, this)
		notificationBuilder.setDeleteIntent(PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

		return notificationBuilder
	}

	/**
	 * Add a missed call notification.
	 *
	 * @param gcmCall The call notification message.
	 */
	private fun sendMissedCallNotification(gcmCall: GcmIncomingCallPayload?) {
		val notificationBuilder = getMissedCallNotificationBuilder(gcmCall)
		// A null or empty display name becomes "".
		val userDisplayName = if (gcmCall?.from?.displayName.isNullOrEmpty()) "" else gcmCall?.from?.displayName ?: ""
		CallNotificationsManager.missedCallNotification(notificationBuilder, this, StringUtil.parseUtf8String(getString(R.string.missed_calls)), userDisplayName, 4)
	}
}
