/*
 * Models one post parsed by Gson and builds the text a list row shows. buildDisplayText uses the
 * title, or the summary when the title is empty. For a summary it first strips link, topic and
 * mention spans found by PatternHelper, one kind per pass, then unescapes HTML and can add emotion
 * spans. Equality and hashing rest on lid alone.
 */
package com.weibo.xvideo.data.entity

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.TextUtils

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.span.AtClickSpan
import com.weibo.xvideo.common.span.PatternHelper
import com.weibo.xvideo.common.span.TopicClickSpan
import com.weibo.xvideo.common.span.WebClickSpan
import com.weibo.xvideo.util.unescapeHtml

class Status : Typeable {

    /**
     * 唯一消息ID
     */
    @SerializedName("sid")
    var sid = ""
    /**
     * 消息类型
     */
    @SerializedName("type")
    var type = 2
    /**
     * 消息标题
     */
    @SerializedName("title")
    val title = ""
    /**
     * 消息摘要
     */
    @SerializedName("summary")
    val summary = ""
    /**
     * 视频消息ID
     */
    @SerializedName("lid")
    var lid = 0L
    /**
     * 用户信息
     */
    @SerializedName("user")
    val user = User()
    /**
     * 是否喜欢
     */
    @SerializedName("is_like")
    var like = false
    /**
     * 播放次数
     */
    @SerializedName("play_count")
    val playCount = 0
    /**
     * 喜欢人数
     */
    @SerializedName("like_count")
    var likeCount = 0
    /**
     * 评论人数
     */
    @SerializedName("comment_count")
    var commentCount = 0
    /**
     * 视频信息
     */
    @SerializedName("video")
    var video: Video? = null
    /**
     * 发布时间
     */
    @SerializedName("create_time")
    val createTime = 0L
    /**
     * 消息来源
     */
    @SerializedName("source")
    val source: String? = null
    /**
     * 是否收藏
     */
    @SerializedName("is_favorite")
    var favorite = false
    /**
     * 转发信息
     */
    var repost: Status? = null
    /**
     * 标题是否展开
     */
    var expanded = false

    override fun getItemType() = 0

    companion object

    /**
     * Returns a SpannableString with emotions when emotionSize is set, and a plain String when it
     * is null. Text taken from a non-empty title gets only HTML unescaping and emotions.
     */
    fun buildDisplayText(context: Context, emotionSize: Float? = 15f): CharSequence {
        var text = if (TextUtils.isEmpty(title)) summary else title
        // Only the summary is cleaned. Each pass builds a fresh SpannableString from the current
        // text, so span offsets match the text after earlier cuts.
        if (TextUtils.isEmpty(title)) {
            var spannable = SpannableString(text)
            PatternHelper.applySpans(context, spannable, Color.BLACK, 15)
            spannable.getSpans(0, spannable.length, WebClickSpan::class.java)?.let {
                if (it.isNotEmpty()) {
                    // Spans are walked from the last array entry back, so when they come in text
                    // order a cut never shifts spans still to be handled. For example, in a
                    // 20-char text with links at 0..5 and 10..20, 10..20 is cut first, then 0..5,
                    // leaving the original chars 5..10.
                    var i = it.size
                    while (--i >= 0) {
                        val start = spannable.getSpanStart(it[i])
                        val end = spannable.getSpanEnd(it[i])
                        // Skips a span whose range no longer fits the shortened text, where
                        // substring would throw.
                        if (start < text.length && end <= text.length) {
                            text = text.substring(0, start) + text.substring(end, text.length)
                        }
                    }
                }
            }
            // Topic offsets come from a spannable rebuilt after links were cut, so they line up
            // with text.
            spannable = SpannableString(text)
            PatternHelper.applySpans(context, spannable, Color.BLACK, 15)
            spannable.getSpans(0, spannable.length, TopicClickSpan::class.java)?.let {
                if (it.isNotEmpty()) {
                    var i = it.size
                    while (--i >= 0) {
                        val start = spannable.getSpanStart(it[i])
                        val end = spannable.getSpanEnd(it[i])
                        if (start < text.length && end <= text.length) {
                            text = text.substring(0, start) + text.substring(end, text.length)
                        }
                    }
                }
            }
            spannable = SpannableString(text)
            PatternHelper.applySpans(context, spannable, Color.BLACK, 15)
            spannable.getSpans(0, spannable.length, AtClickSpan::class.java)?.let {
                if (it.isNotEmpty()) {
                    var i = it.size
                    while (--i >= 0) {
                        val start = spannable.getSpanStart(it[i])
                        val end = spannable.getSpanEnd(it[i])
                        if (start < text.length && end <= text.length) {
                            text = text.substring(0, start) + text.substring(end, text.length)
                        }
                    }
                }
            }
        }
        // A null result from unescapeHtml becomes an empty string, so later steps never see null.
        text = unescapeHtml(text) ?: ""
        emotionSize?.also {
            val spannable = SpannableString(text)
            // The Float size is truncated by toInt, so 15.9f gives 15.
            EmotionHelper.applyAll(context, spannable, it.toInt())
            // This returns from the whole method, so the plain return below runs only when
            // emotionSize is null.
            return spannable
        }
        return text
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Status) return false

        // Statuses left at the default lid 0 all compare equal.
        if (lid != other.lid) return false

        return true
    }

    override fun hashCode(): Int {
        return lid.hashCode()
    }


}
