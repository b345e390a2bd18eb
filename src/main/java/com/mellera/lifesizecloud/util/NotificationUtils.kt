/*
 * Builds the Android pieces behind the app's push and call notifications: notification channels
 * with a ringtone choice, ACTION_VIEW intents whose custom-scheme URI path carries conversation or
 * call identifiers, a service intent for call notification actions, and the ongoing presentation
 * notification. The object keeps no state, and each call builds fresh objects from its arguments.
 * createPresentationNotification calls createNotificationChannel first, so the channel named in
 * the builder is registered before the notification is built. It then attaches a tap intent and a
 * delete broadcast that both use request code DeviceUtils.uniqueId.
 */
package com.mellera.lifesizecloud.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.zennevik.mobile.core.utils.DeviceUtils
import com.zennevik.mobile.core.utils.StringUtil
import com.mellera.lifesizecloud.api.GcmIncomingCallPayload
import com.mellera.lifesizecloud.services.CallNotificationIntentService
import com.mellera.lifesizecloud.services.PresentationNotificationReceiver

import timber.log.Timber

object NotificationUtils {

    fun createNotificationChannel(context: Context?, channelId: String, channelName: String, vibrate: Boolean) {
        // A null context only logs and returns, so no channel is made.
        if (context == null) {
            Timber.e("Could not create notification channel, app context is null: %s", context)
            return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below Oreo nothing is registered, because channels exist only from that level on.
        if (DeviceUtils.isAtLeastOreo) {
            // A channel already registered under this id is left untouched, so a later call with
            // another name or sound choice does not change it.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // Create the channel object with the unique ID and user-visible channel name.
                val notificationChannel =
                    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                // Set LED color, enable vibration, set ringtone
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.GREEN
                notificationChannel.enableVibration(true)
                // The flag is inverted here: vibrate=true passes false to getRingtoneUri and gets
                // the default notification sound, while vibrate=false selects the bundled
                // incoming_ring raw resource.
                notificationChannel.setSound(
                    getRingtoneUri(context.packageName, !vibrate),
                    getRingtoneAttributes()
                )

                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    private fun getRingtoneAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
    }

    fun getRingtoneUri(packageName: String, vibrate: Boolean): Uri {
        return if (!vibrate) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            Uri.parse("android.resource://$packageName/raw/incoming_ring")
        }
    }

    fun createLaunchFromPushMessageIntent(conversationId: String?): Intent {

        var uriString = "zennevik://chatPush"
        if (conversationId != null && StringUtil.isNotNullOrEmpty(conversationId)) {
            uriString += "/$conversationId"
        } else {
            Timber.d("Push notification conversation id is invalid")
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
    }


    fun createLaunchFromIncomingCallIntent(
        extension: String, callId: String, conferenceId: String, callmanagerSourceId: String
    ): Intent {
        var uriString = "zennevik://callPush"
        if (StringUtil.isNotNullOrEmpty(extension)) {
            uriString += "/$extension"
            if (StringUtil.isNotNullOrEmpty(callId)) {
                uriString += "/callData:$callId/$conferenceId/$callmanagerSourceId"
            }
        } else {
            Timber.d("Incoming call notification extension is invalid")
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).apply {
            // NEW_TASK is set so the activity can be started from a context that is not an
            // activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    fun createLaunchFromMissedCallIntent(extension: String): Intent {
        var uriString = "zennevik://missedCall"
        if (StringUtil.isNotNullOrEmpty(extension)) {
            uriString += "/$extension"
        } else {
            Timber.d("Incoming call notification extension is invalid")
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    /**
     * Targets CallNotificationIntentService with the given action and a fixed notificationId of 1.
     */
    fun createCallNotificationIntent(action: String?, payload: GcmIncomingCallPayload?,
                                     context: Context?) : Intent {
        return Intent(context, CallNotificationIntentService::class.java).apply {
            this.action = action
            putExtra("notificationId", 1)
            payload?.from?.let {
                putExtra("extension", it.extension)
            } ?: kotlin.run {
                Timber.d("Could not create call data. Invalid call payload")
                // return@apply leaves only the apply block, so a null payload or sender still
                // yields an intent with the action and notificationId but no call extras.
                return@apply
            }

            // This is reached only when the sender was present, and the three call extras are
            // added only if callData is non-null.
            payload?.callData?.let {
                putExtra("callId", it.callId)
                putExtra("conferenceId", it.conferenceId)
                putExtra("callmanagerSourceId", it.callmanagerSourceId)
            }
        }
    }

    fun createPresentationNotification(context: Context): Notification {
        Timber.d("createPresentationNotification: %s", context)
        // Passing true selects the default notification sound, because getRingtoneUri receives the
        // inverted flag.
        createNotificationChannel(
            context.applicationContext,
            "zennevik_presentation_channel",
            "Zennevik Presentation Notifications",
            true
        )
        val builder =
            NotificationCompat.Builder(context, "zennevik_presentation_channel")
                .setSmallIcon(
                    com.mellera.lifesizecloud.R.drawable.lifesizepushicon
                )
        builder.setContentTitle(
            StringUtil.parseUtf8String(
                context.getString(com.mellera.lifesizecloud.R.string.pres_active)
            )
        ).setOngoing(true).setAutoCancel(false)
        // Before Oreo there is no channel importance, so the high priority is set on the builder
        // instead.
        if (!DeviceUtils.isAtLeastOreo) {
            builder.priority = NotificationCompat.PRIORITY_HIGH
        }

        // If the user taps on notification, take them back into the app at ongoing presentation
        builder.setContentTitle(
            StringUtil.parseUtf8String(
                context.getString(com.mellera.lifesizecloud.R.string.pres_active)
            )
        )
        val launchIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("zennevik://presentation")
        )
        // FLAG_ONE_SHOT lets the tap intent fire once, and FLAG_IMMUTABLE stops receivers from
        // altering it.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context, DeviceUtils.uniqueId,
                launchIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        val notification = builder.build()
        launchIntent.putExtra("PRESENTATION_NOTIFICATION", notification)

        // Intent for PresentationNotificationReceiver carrying the notification; it is sent when the
        // user deletes the notification
        val deletePresentationIntent =
            Intent(context, PresentationNotificationReceiver::class.java)
        deletePresentationIntent.putExtra("PRESENTATION_NOTIFICATION", notification)
        // Dismissing the notification broadcasts to PresentationNotificationReceiver with the
        // notification itself as an extra.
        notification.deleteIntent = PendingIntent.getBroadcast(
            context, DeviceUtils.uniqueId, deletePresentationIntent, PendingIntent.FLAG_IMMUTABLE
        )
        return notification
    }
}
