package com.mellera.lifesizecloud.services

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import com.mellera.lifesizecloud.util.NotificationUtils

import timber.log.Timber

/**
 * A media projection service definition.
 */
class ZennevikMediaProjectionService : Service() {

	/** The service binding. */
	private var mBinder: IBinder? = null

	/** Android lifecycle **/
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		processIntent(intent)
		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY
	}

	/** Android lifecycle **/
	override fun onBind(intent: Intent): IBinder? {
		processIntent(intent)
		// mBinder is never assigned, so binding yields no interface. The intent's action is still
		// processed.
		return mBinder
	}

	/** Android lifecycle **/
	override fun onUnbind(intent: Intent): Boolean {
		// Returning false means onRebind is never called.
		return false
	}

	/** Android lifecycle **/
	override fun onDestroy() {
	}

	/** Process the service intent. **/
	private fun processIntent(intent: Intent?) {
		intent?.let {
			// Intents with any other action are ignored.
			when (it.action) {
				"ACTION_START_FOREGROUND_SERVICE" -> startForegroundService()
				"ACTION_STOP_FOREGROUND_SERVICE" -> stopForegroundService()
			}
		}
	}

	/** Start the foreground service. **/
	private fun startForegroundService() {
		Timber.d("startForegroundService")
		// The media projection type must match the service's manifest declaration.
		startForeground(5, NotificationUtils.createPresentationNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
	}

	/** Stop the foreground service. **/
	private fun stopForegroundService() {
		Timber.d("stopForegroundService")
		// Passing true also removes the foreground notification.
		stopForeground(true)
		stopSelf()
	}
}
