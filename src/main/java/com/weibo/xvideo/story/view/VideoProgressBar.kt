/*
 * Draws a thin horizontal bar as wide as the screen: a translucent background strip, with a filled
 * segment whose length is proportional to progress over max. setMax works out the pixels per
 * progress unit from the screen width. Setting either max or progress posts an invalidate, so
 * onDraw recomputes the filled width. Call setMax before setting progress, because the per-unit
 * width stays zero until then and the bar draws empty.
 */
package com.weibo.xvideo.story.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.weibo.xvideo.extend.dpToPx

class VideoProgressBar : View {

    private var mProgressPaint: Paint = Paint()
    private var mBgPaint: Paint = Paint()

    private var mMax: Long = 0
    private var mProgress: Long = 0

    private var mProgressHeight: Int = 0

    private var mScreenWidth: Int = 0
    /**
     * Pixels per progress unit, screen width divided by max; for example, a width of 1080 with a
     * max of 540 gives 2.0.
     */
    private var mPerWidth: Float = 0.toFloat()

    private val mColors = intArrayOf(Color.parseColor("#fff56958"), Color.parseColor("#fff56958"))

    var progress: Long
        get() = mProgress
        set(progress) {
            this.mProgress = progress
            postInvalidate()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        val metrics = resources.displayMetrics
        mScreenWidth = metrics.widthPixels

        mProgressPaint.style = Paint.Style.FILL
        mBgPaint = Paint()
        mBgPaint.style = Paint.Style.FILL
        mBgPaint.color =  Color.parseColor("#80FFFFFF")

        mProgressHeight = 1.dpToPx(context)
    }

    fun setMax(max: Long) {
        this.mMax = max
        mPerWidth = mScreenWidth * 1.0f / mMax
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgress(canvas)
    }

    private fun drawProgress(canvas: Canvas) {
        // Progress 270 at 2.0 pixels per unit rounds to a 540 pixel fill.
        val showWidth = Math.round(mProgress * mPerWidth)
        val shader = LinearGradient(0f, 0f, (showWidth).toFloat(), 0f, mColors, null, Shader.TileMode.CLAMP)
        mProgressPaint.shader = shader
        canvas.drawRect(0f, 0f, mScreenWidth.toFloat(), mProgressHeight.toFloat(), mBgPaint)
        // The fill is capped at the screen width, so progress past max draws a full bar rather
        // than running past the edge.
        if (showWidth < mScreenWidth) {
            canvas.drawRect(0f, 0f, showWidth.toFloat(), mProgressHeight.toFloat(), mProgressPaint)
        } else {
            canvas.drawRect(0f, 0f, mScreenWidth.toFloat(), mProgressHeight.toFloat(), mProgressPaint)
        }
    }
}
