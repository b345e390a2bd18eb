package com.mellera.lifesizecloud.util

import timber.log.Timber

/**
 * Logs crashes before the previous default handler deals with them.
 */
object ZennevikUncaughtExceptionHandler {

    fun register() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Timber.e(throwable, "Uncaught exception in thread %s", thread.name)
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
