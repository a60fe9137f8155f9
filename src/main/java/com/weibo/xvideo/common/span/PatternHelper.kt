/*
 * Scans a Spannable once, left to right, with a small state machine and attaches clickable spans
 * in place. @mentions get AtClickSpan, #topic# pairs get TopicClickSpan, and http/https URLs get a
 * WebClickSpan plus a LinkImageSpan that draws an icon and label instead of the raw URL. StateData
 * holds the state: 1 plain text, 2 inside a mention, 3 inside a topic, 4 inside a URL before its
 * first dot, 5 inside a URL after a dot. Each span is set as soon as its end is found.
 */
package com.weibo.xvideo.common.span

import android.content.Context
import android.text.Spannable
import com.weibo.xvideo.base.R
import com.weibo.xvideo.util.getString
import java.util.Stack

object PatternHelper {

    private val stateStack = Stack<StateData>()

    /**
     * size sets the link icon and label size, and each click callback defaults to doing nothing.
     */
    fun applySpans(ctx: Context, spannable: Spannable, color: Int, size: Int,
                   onAtClick: (String) -> Unit = {}, onTopicClick: (String) -> Unit = {}, onWebClick: (String) -> Unit = {}) {
        if (stateStack.isNotEmpty()) {
            stateStack.clear()
        }
        // Scan state is created per call and starts in plain text.
        val stateData = StateData()
        var c: Char
        var index = 0
        while (index < spannable.length) {
            c = spannable[index]
            when (stateData.state) {
                1 -> { // 普通字符状态
                    when (c) {
                        '@' -> {
                            stateData.state = 2
                            stateData.start = index
                        }
                        '#' -> {
                            stateData.state = 3
                            stateData.start = index
                        }
                        else -> {
                            val schemeLength = matchSchemeLength(spannable, index, c)
                            if (schemeLength > -1) {
                                stateData.state = 4
                                stateData.start = index
                                index += schemeLength - 1
                            }
                        }
                    }
                }
                2 -> { // @状态
                    when (c) {
                        '@' -> {
                            // A '@' right after '@' leaves no name, so no span is set and the
                            // newer '@' becomes the start. "@a@b" yields spans over "@a" and "@b".
                            if (stateData.start + 1 != index) {
                                stateData.end = index
                                setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
                            }
                            stateData.state = 2
                            stateData.start = index
                        }
                        '#' -> {
                            if (stateData.start + 1 != index) {
                                stateData.end = index
                                setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
                            }
                            stateData.state = 3
                            stateData.start = index
                        }
                        ' ' -> {
                            if (stateData.start + 1 != index) {
                                stateData.end = index
                                setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
                            }
                            // A space ends the mention and returns to plain text.
                            stateData.state = 1
                            stateData.start = index
                        }
                        else -> {
                            // Punctuation ends a mention the same way a space does.
                            if (isPunctuation(c)) {
                                if (stateData.start + 1 != index) {
                                    stateData.end = index
                                    setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
                                }
                                stateData.state = 1
                                stateData.start = index
                            } else {
                                // A URL start inside a mention closes the mention. The index is
                                // not advanced, so the scheme letters are then read in state 4 as
                                // URL characters.
                                if (matchSchemeLength(spannable, index, c) > -1) {
                                    if (stateData.start + 1 != index) {
                                        stateData.end = index
                                        setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
                                    }
                                    stateData.state = 4
                                    stateData.start = index
                                }
                            }
                        }
                    }
                }
                3 -> { // #状态
                    when (c) {
                        '@' -> {
                            // A '@' abandons an open topic without setting any span.
                            stateData.state = 2
                            stateData.start = index
                        }
                        '#' -> {
                            // A topic span needs text between the two '#'. Spaces and other
                            // characters do not end a topic, so "#fun day#" gives the topic "fun
                            // day". With "##", the second '#' becomes the new opening mark.
                            if (stateData.start + 1 != index) {
                                stateData.end = index
                                setTopicSpan(spannable, stateData.start, stateData.end, color, onTopicClick)
                                stateData.state = 1
                                stateData.start = index
                            } else {
                                stateData.state = 3
                                stateData.start = index
                            }
                        }
                        else -> {
                            // A scheme inside an open topic abandons the topic for a URL.
                            if (matchSchemeLength(spannable, index, c) > -1) {
                                stateData.state = 4
                                stateData.start = index
                            }
                        }
                    }
                }
                4 -> { // http状态
                    when {
                        isUrlChar(c) -> {
                            // The first '.' that is not directly after start marks a host and
                            // moves to state 5, so a URL with no dot never gets a span.
                            if (c == '.') {
                                if (stateData.start + 1 != index) {
                                    stateData.state = 5
                                }
                            }
                        }
                        c == '@' -> {
                            stateData.state = 2
                            stateData.start = index
                        }
                        c == '#' -> {
                            stateData.state = 3
                            stateData.start = index
                        }
                        else -> {
                            val schemeLength = matchSchemeLength(spannable, index, c)
                            if (schemeLength > -1) {
                                stateData.state = 4
                                stateData.start = index
                                index += schemeLength - 1
                            } else {
                                // Any other character drops the partial URL without a span.
                                stateData.state = 1
                            }
                        }
                    }
                }
                5 -> { // 网址状态
                    if (!isUrlChar(c)) {
                        if (stateData.start + 10 <= index) {
                            stateData.end = index
                            setWebSpan(ctx, spannable, stateData.start, stateData.end, size, color, onWebClick)
                        }
                        stateData.state = 1
                        stateData.start = index
                        // The character that ended the URL is then handled as in plain text, so it
                        // can open a mention, topic or new URL.
                        when (c) {
                            '@' -> {
                                stateData.state = 2
                                stateData.start = index
                            }
                            '#' -> {
                                stateData.state = 3
                                stateData.start = index
                            }
                            else -> {
                                val schemeLength  = matchSchemeLength(spannable, index, c)
                                if (schemeLength > -1) {
                                    stateData.state = 4
                                    stateData.start = index
                                    index += schemeLength - 1
                                }
                            }
                        }
                    }
                }
            }
            // This shared increment is what the scheme skips above rely on to land on the last
            // '/'.
            index++
        }
        // At the end of the text, only an open mention or a URL past its dot can still produce a
        // span; an unclosed topic gets none.
        if (stateData.state == 2) { // @结尾
            // A trailing lone '@' gives no span.
            if (stateData.start != spannable.length - 1) {
                stateData.end = spannable.length
                setAtSpan(spannable, stateData.start, stateData.end, color, onAtClick)
            }
        } else if (stateData.state == 5) {
            if (stateData.start + 10 <= spannable.length) {
                stateData.end = spannable.length
                setWebSpan(ctx, spannable, stateData.start, stateData.end, size, color, onWebClick)
            }
        }
    }

    private fun setAtSpan(spannableString: Spannable, start: Int, end: Int, color: Int,
                          onAtClick: (String) -> Unit) {
        // The name drops the '@', while the span still covers it.
        val uName = spannableString.subSequence(start + 1, end).toString()
        spannableString.setSpan(AtClickSpan(uName, color, onAtClick),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun setTopicSpan(spannableString: Spannable, start: Int, end: Int, color: Int,
                             onTopicClick: (String) -> Unit) {
        val topic = spannableString.subSequence(start + 1, end).toString()
        // end is the index of the closing '#', so end + 1 puts it inside the span, while the topic
        // text excludes both marks.
        spannableString.setSpan(TopicClickSpan(topic, color, onTopicClick),
                start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun setWebSpan(context: Context, spannableString: Spannable, start: Int, end: Int,
                           size: Int, color: Int, onWebClick: (String) -> Unit) {
        val url = spannableString.subSequence(start, end).toString()
        // The URL text includes its scheme. Both spans share one range: one handles the click and
        // the other replaces what is drawn.
        spannableString.setSpan(WebClickSpan(url, color, onWebClick),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val drawable = context.getDrawable(R.drawable.icon_link)
        // If the icon cannot be loaded, the URL keeps only its click span and shows its own text.
        if (drawable != null) {
            spannableString.setSpan(LinkImageSpan(getString(R.string.web_link),
                    drawable, size, color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun matchSchemeLength(spannable: Spannable, index: Int, c: Char): Int {
        // Requiring 10 characters from index keeps both subSequence calls, which reach index + 8,
        // inside the text, so a scheme too near the end is never matched.
        if (spannable.length >= index + 10) {
            if (c == 'H' || c == 'h') {
                if (spannable.subSequence(index + 1, index + 7).toString().equals("ttp://", true)) {
                    return 6
                } else if (spannable.subSequence(index + 1, index + 8).toString().equals("ttps://", true)) {
                    return 7
                }
            }
        }
        return -1
    }

    private fun isPunctuation(c: Char): Boolean {
        // Case-insensitive lookup in the listed characters plus three code-point ranges. '@' and
        // '#' are listed, but the mention state handles them before this check.
        return "`~!@#\\$%^&*()=+[]{}/?<>,.:×\uFFFC\u00A0".indexOf(c, 0, true) != -1
                || c in '\u2015'..'\u2025' || c in '\u3002'..'\u3010' || c in '\uFE31'..'\uFFE4'
    }

    private fun isUrlChar(c: Char): Boolean {
        // Letters and digits are ASCII only, so any non-ASCII character ends a URL.
        return c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || "/?:-._~!\$&'()*+,;=".indexOf(c, 0, true) > -1
    }

    /**
     * state runs from 1 to 5. start is the index of the opening '@', '#' or 'h', and end is the
     * exclusive index where the token stopped.
     */
    private class StateData {
        var state = 1
        var start = 0
        var end = 0
    }
}
