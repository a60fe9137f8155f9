/*
 * Clickable mention span that normalizes the name it receives and hands that cleaned name to the
 * callback on click.
 */
package com.weibo.xvideo.common.span

import android.view.View

class AtClickSpan(text: String, color: Int, private val onClick: (String) -> Unit): BaseClickSpan(color, false) {

    private var text: String = text
    init {
        // 将 \u0080-\u00FF 范围的字符替换为空格，再去掉首尾空白
        val charArray =  text.toCharArray()
        for (i in charArray.indices) {
            if (charArray[i] in  '\u0080'..'\u00FF') {
                charArray[i] = ' '
            }
        }
        // This local shadows the property, which is assigned only once trimming ends.
        val text = String(charArray)
        var start = 0
        var end = text.length - 1
        var startFlag = false
        var endFlag = false
        // The two ends move independently, and each stops at its first character above space. For
        // example, "\tbob  " ends with start 1 and end 3, so the stored text is "bob".
        while (start <= end && !(startFlag and endFlag)) {
            if (!startFlag) {
                val c = text[start]
                startFlag = c > ' '
                if (!startFlag) {
                    start += 1
                }
            }
            if (!endFlag) {
                val c = text[end]
                endFlag = c > ' '
                if (!endFlag) {
                    end -= 1
                }
            }
        }
        this.text = text.subSequence(start, end + 1).toString()
    }

    override fun onClick(view: View) {
        // The callback gets the trimmed name, never the raw constructor argument.
        onClick.invoke(text)
    }
}
