/*
 * Clickable text span that hands its stored url to a callback when tapped.
 */
package com.weibo.xvideo.common.span

import android.view.View

class WebClickSpan(private val url: String, color: Int, private val onClick: (String) -> Unit) : BaseClickSpan(color, false) {

    override fun onClick(view: View) {
        onClick.invoke(url)
    }

}
