/*
 * Declares a single click callback that receives the clicked View.
 */
package com.weibo.xvideo.common.span

import android.view.View

interface SpanClickListener {
    fun onClick(view: View)
}
