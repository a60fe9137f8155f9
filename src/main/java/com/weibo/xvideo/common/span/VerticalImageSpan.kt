/*
 * Measures and draws a bitmap inline so that the middle of the image sits on the middle of the
 * font's ascent-to-descent band. getSize stretches the line's font metrics around that center, and
 * draw moves the canvas to the matching top edge. Both methods must use the same center formula,
 * or the image and the reserved line space drift apart.
 */
package com.weibo.xvideo.common.span

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import java.lang.ref.WeakReference

/**
 * Image span that centers the image vertically on the text line.
 */
class VerticalImageSpan(context: Context, bitmap: Bitmap, verticalAlignment: Int)
    : ImageSpan(context, bitmap, verticalAlignment) {
    /**
     * Held weakly so the span never keeps the drawable alive; getOrCreateDrawable refills it from
     * getDrawable after it is collected.
     */
    private var cachedDrawable: WeakReference<Drawable>? = null

    private fun getOrCreateDrawable(): Drawable {
        var drawable: Drawable? = cachedDrawable?.get()
        if (drawable == null) {
            drawable = this.drawable
            cachedDrawable = WeakReference(drawable)
        }
        return drawable!!
    }

    override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fontMetricsInt: Paint.FontMetricsInt?
    ): Int {
        val drawable = drawable
        val bounds = drawable.bounds
        // Metrics are only rewritten when the caller asks for them; the width is returned either
        // way.
        if (fontMetricsInt != null) {
            val fm = paint.fontMetricsInt
            val fontHeight = fm.descent - fm.ascent
            val drHeight = bounds.bottom - bounds.top
            // Example: ascent -40 and descent 10 give fontHeight 50 and centerY -15, so a 30-pixel
            // image gets ascent -30 and bottom 0. Integer halving drops a pixel for odd heights.
            val centerY = fm.ascent + fontHeight / 2

            fontMetricsInt.ascent = centerY - drHeight / 2
            fontMetricsInt.top = fontMetricsInt.ascent
            fontMetricsInt.bottom = centerY + drHeight / 2
            fontMetricsInt.descent = fontMetricsInt.bottom
        }
        // The right bound is used as the advance width, which takes the bounds to start at x 0.
        return bounds.right
    }

    override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
    ) {
        val drawable = getOrCreateDrawable()
        canvas.save()
        val fm = paint.fontMetricsInt
        // The top edge is the baseline plus the centered ascent from getSize. With the numbers
        // above, y + 10 - 25 - 15 gives y - 30.
        val transY = y + fm.descent - (fm.descent - fm.ascent) / 2 - (drawable.bounds.bottom - drawable.bounds.top) / 2
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
