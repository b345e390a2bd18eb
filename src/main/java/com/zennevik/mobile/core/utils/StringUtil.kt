package com.zennevik.mobile.core.utils

object StringUtil {

    @JvmStatic
    fun isNotNullOrEmpty(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }

    /**
     * The string decoded from its UTF-8 bytes; null stays null.
     */
    @JvmStatic
    fun parseUtf8String(s: String?): String? {
        return s?.let { String(it.toByteArray(Charsets.UTF_8), Charsets.UTF_8) }
    }
}
