package com.zennevik.mobile.core.utils

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {

    /**
     * The file of that name in the app's cache folder. It is copied there from the app's assets
     * on the first call; later calls return the copy. AssetManager.open throws IOException when
     * there is no such asset, and then no file is created.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getCacheFile(context: Context, name: String): File {
        val file = File(context.cacheDir, name)
        if (!file.exists()) {
            context.assets.open(name).use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        }
        return file
    }
}
