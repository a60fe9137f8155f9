/*
 * Draws an invitation code onto a bundled background and stores the result as a JPEG named after
 * the code. createShareImage writes the file and records its MD5 in an in-memory map keyed by
 * code. isImageCached accepts a file only if it exists and its current MD5 equals the recorded
 * value. The map holds only hashes recorded since this object was created.
 */
package com.weibo.xvideo.finance.module.invite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.ArrayMap
import androidx.core.content.ContextCompat
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.MD5Util
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.util.Storage
import java.io.File

object ShareImageHelper {

    private val cacheDir: String = Storage.getDir(4)
    private val md5Map = ArrayMap<String, String>()

    /**
     * The code is appended to cacheDir with no separator, so "AB12CD" gives cacheDir followed by
     * "AB12CD.jpg".
     */
    fun getImagePath(code: String): String = "$cacheDir$code.jpg"

    fun isImageCached(code: String): Boolean {
        val file = File(getImagePath(code))
        return if (FileUtil.fileExists(file)) {
            val md5 = MD5Util.getMD5(file.readText(Charsets.ISO_8859_1))
            md5Map.getOrDefault(code, "") == md5
        } else {
            false
        }
    }

    /** Draws the code onto the share background, saves it and returns its path, or "" if saving failed. */
    fun createShareImage(context: Context, code: String): String {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_bg)
                .copy(Bitmap.Config.RGB_565, true)
        val width = bitmap.width
        val paint = Paint().apply {
            isAntiAlias = true
            textSize = 70f
            isFakeBoldText = true
            color = ContextCompat.getColor(context, R.color.common_color)
        }
        // This centers the text horizontally: a width of 750 with text measuring 300 gives a left
        // of 225.
        val left = (width - paint.measureText(code)) * 0.5f
        Canvas(bitmap).apply {
            drawText(code, left, 608f, paint)
            save()
            restore()
        }
        val path = getImagePath(code)
        Storage.saveBitmap(bitmap, path, 75)
        val file = File(path)
        // The bitmap is recycled once saved and must not be drawn or saved again.
        bitmap.recycle()
        // The MD5 is recorded only when the file exists. Otherwise the map is left unchanged and
        // an empty path is returned.
        return if (FileUtil.fileExists(file)) {
            md5Map[code] = MD5Util.getMD5(file.readText(Charsets.ISO_8859_1))
            path
        } else {
            ""
        }
    }

}
