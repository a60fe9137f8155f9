/*
 * Replaces a span's characters with a square drawable followed by a title, both sized by size and
 * drawn in color. The constructor measures everything once: the icon bounds, the total width that
 * getSize reports, and the text origin that drawContent uses. draw centers that icon-high box
 * vertically in the line and paints with the span's own Paint, not the Paint passed in.
 */
package com.weibo.xvideo.common.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

class LinkImageSpan(private val title: String,
                    private var drawable: Drawable,
                    private var size: Int, private var color: Int): ReplacementSpan() {

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val iconSize: Int = size
    private val drawSize = iconSize
    private val totalWidth: Int
    private val textX: Int
    private val textY: Float
    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.textSize = size.toFloat()
        paint.color = color
        drawable.setBounds(0, 0, drawSize, drawSize)
        val measureWidth = paint.measureText(title, 0, title.length).toInt()
        totalWidth = measureWidth + drawSize // 文字宽度加图标宽度
        textX = drawSize // 文字x坐标的偏移量
        val fontHeight = paint.fontMetrics
        // Baseline offset taken from the font metrics so the title sits vertically inside the
        // icon-high box.
        val offset = (iconSize - (fontHeight.bottom - (fontHeight.ascent + fontHeight.top) / 2)) / 2
        textY = iconSize - offset - fontHeight.bottom // 文字y坐标的偏移量
    }


    override fun getSize(paint: Paint, charSequence: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // Reserving iconSize above the baseline and nothing below makes the line at least as
            // tall as the icon.
            fm.ascent = -iconSize
            fm.descent = 0
            fm.top = fm.ascent
            fm.bottom = 0
        }
        return totalWidth
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        // With top 0, bottom 60 and iconSize 40, transY is 10, leaving 10 px above and 10 px
        // below.
        val transY = (bottom - top - iconSize) / 2 + top

        canvas.save()
        canvas.translate(x, transY.toFloat())
        drawContent(canvas)
        canvas.restore()
    }

    private fun drawContent(canvas: Canvas) {
        // This evaluates to 0 because drawSize equals iconSize.
        val y = Math.ceil(((iconSize - drawSize) / 2f).toDouble()).toInt()
        canvas.save()
        canvas.translate(0f, y.toFloat())
        drawable.draw(canvas)
        canvas.restore()
        canvas.drawText(title, textX.toFloat(), textY, paint)
    }
}
