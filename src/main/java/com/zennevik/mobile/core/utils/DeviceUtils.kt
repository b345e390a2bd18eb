package com.zennevik.mobile.core.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import java.util.concurrent.atomic.AtomicInteger

object DeviceUtils {

    /** Counter behind uniqueId, seeded from the clock so ids differ between process starts. */
    private val mUniqueIdCounter = AtomicInteger(System.currentTimeMillis().toInt())

    /** True on Android 8.0 (API 26) and later. */
    val isAtLeastOreo: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** True on Android 9 (API 28) and later. */
    val isAtLeastPie: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** A new number on every read, used as a PendingIntent request code. */
    val uniqueId: Int
        get() = mUniqueIdCounter.incrementAndGet()

    /**
     * True when no process of this app is in the foreground, i.e. none of its activities is shown.
     */
    fun isRunningInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses.orEmpty().none {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
