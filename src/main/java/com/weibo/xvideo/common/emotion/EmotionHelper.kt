/*
 * Replaces emotion markup inside a Spannable with image spans, in place. applySpans first scans a
 * range for bracketed names and then walks the same range char by char for emoji. Both passes look
 * up EmotionRepo and attach spans built by createImageSpan. Emoji keys are the decimal string of
 * the code point.
 */
package com.weibo.xvideo.common.emotion

import android.content.Context
import android.graphics.BitmapFactory
import android.text.Spannable
import android.text.style.ImageSpan

import com.weibo.cd.base.util.ImageUtil
import com.weibo.xvideo.common.span.VerticalImageSpan
import com.weibo.xvideo.extend.dpToPx

import java.util.Arrays
import java.util.regex.Pattern

object EmotionHelper {

    /**
     * Matches a bracketed name made of non-whitespace chars, lazily, so "[smile][cry]" gives
     * "smile" and then "cry".
     */
    private val pattern = Pattern.compile("\\[(\\S+?)]")

    // 单个 char 即可表示的表情字符，需保持有序以便二分查找
    private val emojiChars = charArrayOf('☀', '☁', '☔', '☕', '⚡', '⚽', '✊', '✌', '❤')

    fun applyAll(ctx: Context, str: Spannable, size: Int) {
        applySpans(ctx, str, 0, str.length, size)
    }

    fun applySpans(ctx: Context, str: Spannable, offset: Int, length: Int, size: Int) {
        applyTextEmotions(ctx, str, offset, length, size)
        applyEmojiSpans(ctx, str, offset, length, size)
    }

    private fun applyTextEmotions(context: Context, spannable: Spannable, offset: Int, length: Int, size: Int) {
        val str = spannable.subSequence(offset, offset + length) as Spannable
        val matcher = pattern.matcher(str)
        while (matcher.find()) {
            val index = matcher.start()
            val endIndex = matcher.end()
            val name = matcher.group(1)
            EmotionRepo.findEmotion(name)?.let {
                // Matches are found in the sub-range, so their positions are shifted by offset to
                // land on the full text.
                spannable.setSpan(createImageSpan(context, it, size), index + offset, endIndex + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun applyEmojiSpans(context: Context, spannable: Spannable, offset: Int, length: Int, size: Int) {
        var index = offset
        while (index < offset + length) {
            val charType = classify(spannable[index])
            when (charType) {
                CHAR_SURROGATE -> {
                    // 代理对按完整码点查找，并跳过低位代理
                    val unicode = Character.codePointAt(spannable, index)
                    // The key is the decimal code point, so U+1F600 is looked up as "128512".
                    EmotionRepo.findEmotion("${unicode}")?.let {
                        spannable.setSpan(createImageSpan(context, it, size), index, index + Character.charCount(unicode), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // Together with the loop's own increment, this moves past both chars of the
                    // pair.
                    index++
                }
                // Single-char symbols from emojiChars are looked up by their char code.
                CHAR_EXTEND -> applyCharEmotion(context, spannable, spannable[index], index, size)
            }
            index++
        }
    }

    private fun createImageSpan(context: Context, emotion: Emotion, size: Int): ImageSpan {
        // A size of -1 means the 22dp default. Other non-positive sizes keep the bitmap's natural
        // size, and positive sizes scale it to that height.
        val endSize = if (size == -1) {
            22.dpToPx()
        } else {
            size
        }
        var bitmap = BitmapFactory.decodeResource(context.resources, emotion.resId)
        if (endSize > 0) {
            bitmap = ImageUtil.scaleToHeight(bitmap, endSize)
        }
        return VerticalImageSpan(context, bitmap!!, ImageSpan.ALIGN_BASELINE)
    }

    private fun applyCharEmotion(context: Context, spannable: Spannable, char: Char, index: Int, size: Int) {
        EmotionRepo.findEmotion("${char.toInt()}")?.let {
            spannable.setSpan(createImageSpan(context, it, size), index, index + Character.charCount(char.toInt()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private const val CHAR_SURROGATE = 3
    private const val CHAR_BASIC = 1
    private const val CHAR_EXTEND = 2

    /**
     * Any char in the surrogate range, high or low, is CHAR_SURROGATE. CHAR_BASIC chars match no
     * branch and get no span.
     */
    private fun classify(char: Char): Int {
        return if (char.toInt() >= Character.MIN_SURROGATE.toInt() && char.toInt() <= Character.MAX_SURROGATE.toInt()) {
            CHAR_SURROGATE
        } else if (Arrays.binarySearch(emojiChars, char) >= 0) {
            CHAR_EXTEND
        } else {
            CHAR_BASIC
        }
    }

}
