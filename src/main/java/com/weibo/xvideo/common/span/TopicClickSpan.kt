/*
 * Click span for a topic; it passes its stored topic text to the callback.
 */
package com.weibo.xvideo.common.span

import android.view.View

class TopicClickSpan(private val topic: String, color: Int, private val onClick: (String) -> Unit): BaseClickSpan(color, false) {

    override fun onClick(view: View) {
        onClick.invoke(topic)
    }
}
