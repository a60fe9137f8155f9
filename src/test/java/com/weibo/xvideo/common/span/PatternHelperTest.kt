/*
 * Runs PatternHelper.applySpans on one string that holds a mention, a topic and a link, then
 * checks the text range each span type covers. Robolectric supplies the application context the
 * call needs.
 */
package com.weibo.xvideo.common.span

import android.graphics.Color
import android.text.SpannableString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PatternHelperTest {

    @Test
    fun userTopicAndLinkGetTheirSpans() {
        val text = SpannableString("@小明 看#日出# http://t.cn/abcd 好")
        PatternHelper.applySpans(RuntimeEnvironment.getApplication(), text, Color.BLUE, 20)

        // Maps every span of the given class over the whole text to the substring it covers, so a
        // one-item list proves one span at exactly that range.
        fun <T> covered(type: Class<T>) = text.getSpans(0, text.length, type).map {
            text.substring(text.getSpanStart(it), text.getSpanEnd(it))
        }
        assertEquals(listOf("@小明"), covered(AtClickSpan::class.java))
        assertEquals(listOf("#日出#"), covered(TopicClickSpan::class.java))
        assertEquals(listOf("http://t.cn/abcd"), covered(WebClickSpan::class.java))
        // the link shows as the link icon
        assertEquals(listOf("http://t.cn/abcd"), covered(LinkImageSpan::class.java))
    }
}
