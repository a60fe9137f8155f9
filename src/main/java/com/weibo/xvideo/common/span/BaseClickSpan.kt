/*
 * Base for clickable text spans: it colors the spanned text and underlines it only when asked;
 * subclasses supply onClick.
 */
package com.weibo.xvideo.common.span

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class BaseClickSpan(private val color: Int, private val showUnderLine: Boolean) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = showUnderLine
    }
}
