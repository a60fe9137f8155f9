/*
 * Maps integer type constants to folders under a hidden ".ssvideo" directory on external storage,
 * creating them when asked, and writes bitmaps to files. All paths are built once, when the object
 * initialises. getDir creates the folder on each call and adds a .nomedia file for the app, temp
 * image and video cache folders, so media scanners skip them.
 */
package com.weibo.xvideo.util

import android.graphics.Bitmap
import android.os.Environment
import com.weibo.cd.base.util.Logger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Storage {

    const val APP = 0
    const val CRASH = 1
    const val LOG = 2
    const val TEMP = 3
    const val TEMP_IMAGE = 4
    const val VIDEO_CACHE = 5

    private val externalDir = Environment.getExternalStorageDirectory().toString()
    private val appDir = externalDir + File.separator + ".ssvideo" + File.separator
    private val crashDir = appDir + "crash" + File.separator
    private val logDir = appDir + "log" + File.separator
    private val tempDir = appDir + "temp" + File.separator
    private val tempImageDir = appDir + "temp_image" + File.separator
    private val videoCacheDir = appDir + "video_cache" + File.separator

    /**
     * An unknown type leaves path empty, and the method returns just File.separator.
     */
    fun getDir(type: Int): String {
        var path = ""
        when (type) {
            APP -> {
                path = ensureDir(appDir)
                createNoMedia(appDir)
            }
            CRASH -> path = ensureDir(crashDir)
            LOG -> path = ensureDir(logDir)
            TEMP -> path = ensureDir(tempDir)
            TEMP_IMAGE -> {
                path = ensureDir(tempImageDir)
                createNoMedia(tempImageDir)
            }
            VIDEO_CACHE -> {
                path = ensureDir(videoCacheDir)
                createNoMedia(videoCacheDir)
            }
        }
        // Every known path already ends with the separator, so the append only affects the empty
        // path.
        return if (path.endsWith(File.separator)) path else path + File.separator
    }


    private fun ensureDir(path: String): String {
        val file = File(path)
        // The path is returned whether or not mkdirs succeeds.
        if (!file.exists() || !file.isDirectory) {
            file.mkdirs()
        }
        return path
    }

    /**
     * The format comes from the extension: ".png" gives PNG, and any other path gives JPEG.
     * quality is passed to Bitmap.compress, which ignores it for PNG. IO errors are logged, not
     * thrown.
     */
    fun saveBitmap(bitmap: Bitmap, path: String, quality: Int) {
        val file = File(path)
        var os: BufferedOutputStream? = null
        try {
            os = BufferedOutputStream(FileOutputStream(file))
            val format = if (path.endsWith(".png"))
                Bitmap.CompressFormat.PNG
            else
                Bitmap.CompressFormat.JPEG
            bitmap.compress(format, quality, os)
            os.flush()
        } catch (e: IOException) {
            Logger.error(e)
        } finally {
            // Closing in finally releases the file even when compress or flush throws.
            try {
                os?.close()
            } catch (e: IOException) {
                Logger.error(e)
            }
        }
    }

    private fun createNoMedia(path: String) {
        // Directory paths end with the separator, so this places .nomedia inside the folder.
        val file = File(path + ".nomedia")
        try {
            if (!file.exists() || !file.isFile) {
                file.parentFile.mkdirs()
                file.createNewFile()
            }
        } catch (e: IOException) {
            Logger.error(e)
        }
    }
}
