package com.mellera.lifesizecloud.util.prefs

import android.content.SharedPreferences

/**
 * A boolean stored in SharedPreferences under a key. get() answers the default until it is set.
 */
class BooleanPreference(
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaultValue: Boolean
) {

    fun get(): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun set(value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
