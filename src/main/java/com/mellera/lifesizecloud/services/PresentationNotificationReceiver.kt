package com.mellera.lifesizecloud.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mellera.lifesizecloud.managers.PresentationNotificationsManager

/**
 * Stops the presentation when its notification is deleted.
 */
class PresentationNotificationReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		PresentationNotificationsManager.stopPresentationService(context)
	}
}
