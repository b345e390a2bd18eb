package com.zennevik.mobile.core.utils

import org.webrtc.EglBase

/**
 * Holds the app's one root EGL context, shared by the codec factories, the capturers and the
 * video views. It is created on first use.
 */
object EglUtils {

    private var rootEglBase: EglBase? = null

    @JvmStatic
    @Synchronized
    fun getRootEglBase(): EglBase {
        return rootEglBase ?: EglBase.create().also { rootEglBase = it }
    }

    @JvmStatic
    fun getRootEglBaseContext(): EglBase.Context {
        return getRootEglBase().eglBaseContext
    }
}
