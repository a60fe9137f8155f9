/*
 * Glide bitmap transformation that turns an image into a circle whose diameter is the shorter of
 * the requested width and height, filled center-crop style and optionally ringed by a stroke
 * border. transform scales the source so it covers the square and gets an alpha-capable version
 * from getAlphaSafeBitmap. It then draws an opaque circle, draws the image with SRC_IN so that
 * only the circle keeps pixels, and draws the border last. Any converted copy is handed back to
 * the pool once drawn.
 */
package com.weibo.xvideo.extend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock

import kotlin.math.max
import kotlin.math.min

class CropCircleTransform(private var hasBorder: Boolean = false, private var borderSize: Float = 0f, borderColor: Int = Color.WHITE) : BitmapTransformation() {

    private val paintFlags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG

    private val circlePaint = Paint(paintFlags)
    private val imagePaint = Paint(paintFlags)
    /**
     * Created only when hasBorder is true; otherwise its color appears as null in the cache key.
     */
    private var borderPaint: Paint? = null

    /**
     * Every method of NoLock returns at once, so the lock calls around drawing never block.
     */
    private val lock = NoLock()

    init {
        if (hasBorder) {
            borderPaint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = borderSize
                color = borderColor
                isDither = true
                isAntiAlias = true
            }
        }
    }

    /**
     * The key holds the class name and the border settings, so instances with different border
     * settings use separate disk cache entries.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        val id = "${this::class.java.name}-$hasBorder-$borderSize-${borderPaint?.color}"
        messageDigest.update(id.toByteArray(Key.CHARSET))
    }

    override fun transform(pool: BitmapPool, inBitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val shortEdge = min(outWidth, outHeight).toFloat()

        val radius = shortEdge / 2f

        val imageWidth = inBitmap.width
        val imageHeight = inBitmap.height
        val widthFloat = imageWidth.toFloat()
        val heightFloat = imageHeight.toFloat()

        // The larger ratio makes the image cover the whole square. For example, a 400x200 input
        // into a 100 edge gives scale 0.5, a 200x100 target, left -50 and top 0, so the extra
        // width is cut equally from both sides.
        val scale = max(shortEdge / widthFloat, shortEdge / heightFloat)
        val scaledWidth = scale * widthFloat
        val scaledHeight = scale * heightFloat
        val left = (shortEdge - scaledWidth) / 2
        val top = (shortEdge - scaledHeight) / 2

        val drawTarget = RectF(left, top, left + scaledWidth, top + scaledHeight)

        val safeBitmap = getAlphaSafeBitmap(pool, inBitmap)
        val shortEdgeInt = shortEdge.toInt()
        val result = pool.get(shortEdgeInt, shortEdgeInt, getAlphaSafeConfig(inBitmap))
        // Pixels outside the circle must stay transparent, which needs an alpha channel.
        result.setHasAlpha(true)

        lock.lock()
        try {
            val canvas = Canvas(result)
            canvas.drawCircle(radius, radius, radius, circlePaint)
            // SRC_IN keeps image pixels only where the circle was already drawn.
            imagePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(safeBitmap, null, drawTarget, imagePaint)
            borderPaint?.let {
                if (hasBorder) {
                    // The stroke is centered on the path, so shrinking by half its width keeps it
                    // inside the bitmap; radius 50 with size 4 draws at 48.
                    val borderRadius = radius - borderSize / 2
                    canvas.drawCircle(radius, radius, borderRadius, it)
                }
            }
            canvas.setBitmap(null)
        } finally {
            lock.unlock()
        }

        // Only the intermediate copy goes back to the pool; the input bitmap is not pooled here.
        if (safeBitmap != inBitmap) {
            pool.put(safeBitmap)
        }

        return result
    }

    private fun getAlphaSafeBitmap(pool: BitmapPool, maybeAlphaSafe: Bitmap): Bitmap {
        val safeConfig = getAlphaSafeConfig(maybeAlphaSafe)
        // An input already in the target config is used directly, without a copy.
        if (safeConfig == maybeAlphaSafe.config) {
            return maybeAlphaSafe
        }
        val result = pool.get(maybeAlphaSafe.width, maybeAlphaSafe.height, safeConfig)
        Canvas(result).drawBitmap(maybeAlphaSafe, 0f, 0f, null)
        return result
    }

    private fun getAlphaSafeConfig(inBitmap: Bitmap): Bitmap.Config {
        // RGBA_F16 inputs keep their config on API 26 and later; every other config is drawn into
        // ARGB_8888.
        return if (Build.VERSION.SDK_INT >= 26 && Bitmap.Config.RGBA_F16 == inBitmap.config) {
            Bitmap.Config.RGBA_F16
        } else Bitmap.Config.ARGB_8888
    }

    private class NoLock : Lock {

        override fun lock() {

        }

        override fun lockInterruptibly() {

        }

        override fun tryLock(): Boolean {
            return true
        }

        override fun tryLock(time: Long, unit: TimeUnit): Boolean {
            return true
        }

        override fun unlock() {

        }

        override fun newCondition(): Condition {
            throw UnsupportedOperationException("Should not be called")
        }
    }
}
