/*
 * Extensions that convert dp and sp values to pixels using display density, falling back to the
 * application instance when no context is given.
 */
package com.weibo.xvideo.extend

import android.content.Context

import com.weibo.cd.base.BaseApplication

fun Int.dpToPx(context: Context? = null): Int {
    val c = context ?: BaseApplication.instance
    val scale = c.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values to nearest; 10 dp at density 2.75 gives
    // 28.
    return (this * scale + 0.5f).toInt()
}

fun Float.dpToPx(context: Context? = null): Int {
    val c = context ?: BaseApplication.instance
    val scale = c.resources.displayMetrics.density
    return (this * scale + 0.5f).toInt()
}

fun Int.spToPx(context: Context? = null): Int {
    val c = context ?: BaseApplication.instance
    val scale = c.resources.displayMetrics.scaledDensity
    return (this * scale + 0.5f).toInt()
}
