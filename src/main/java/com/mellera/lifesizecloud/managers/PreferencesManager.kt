package com.mellera.lifesizecloud.managers

import android.content.Context
import android.content.SharedPreferences

import com.mellera.lifesizecloud.util.prefs.BooleanPreference

/**
 * The app's preferences. Every notification kind is shown until the user turns it off.
 */
class PreferencesManager(context: Context) {

	/** The app's preferences file. */
	private val mPreferences: SharedPreferences = context.getSharedPreferences("zennevik_preferences", Context.MODE_PRIVATE)

	/** Whether calendar notifications are shown. */
	fun provideCalendarNotificationsVisibility(): BooleanPreference {
		return BooleanPreference(mPreferences, "calendar_notifications_visible", true)
	}

	/** Whether chat notifications are shown. */
	fun provideChatNotificationsVisibility(): BooleanPreference {
		return BooleanPreference(mPreferences, "chat_notifications_visible", true)
	}

	/** Whether call notifications are shown. */
	fun provideCallNotificationsVisibility(): BooleanPreference {
		return BooleanPreference(mPreferences, "call_notifications_visible", true)
	}
}
