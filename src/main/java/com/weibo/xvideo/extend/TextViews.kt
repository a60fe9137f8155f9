package com.weibo.xvideo.extend

import android.widget.TextView

/**
 * Sets the compound drawables by resource id (0 for none), at their own sizes.
 */
fun TextView.setDrawables(left: Int, top: Int, right: Int, bottom: Int) {
    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
}
