/*
 * Top-level helpers: string and color lookups through the application instance, count formatting,
 * URL decoding, HTML entity unescaping, a tap scale animation, and regex checks for phone numbers
 * and six-digit codes.
 */
package com.weibo.xvideo.util

import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.extend.ViewAnimator
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA)

/**
 * Eleven digits starting with 1; the anchors make find() match only the whole string.
 */
private val phonePattern: Pattern = Pattern.compile("^1\\d{10}$")
private val codePattern: Pattern = Pattern.compile("^\\d{6}$")

/**
 * is not empty
 */
fun List<Any?>?.isListNotEmpty(): Boolean {
    return this != null && !isEmpty()
}

fun getString(@StringRes id: Int): String {
    return BaseApplication.instance.getString(id)
}

fun getFormattedString(@StringRes id: Int, vararg any: Any): String {
    return BaseApplication.instance.getString(id, *any)
}

fun getColor(@ColorRes id: Int, context: Context = BaseApplication.instance): Int {
    return ContextCompat.getColor(context, id)
}

/**
 * For example, 9999 is returned as is, and 12345 passes 1.2345f and 1 to NumberUtil.number before
 * "w" is added. 123456 gives "12w" because the integer division truncates. Values above 99999999
 * are scaled to 亿 instead.
 */
fun Int.formatCountWan(): String {
    val format = when {
        this <= 9999 -> this.toString()
        this <= 99999 -> NumberUtil.number(this * 0.0001f, 1) + "w"
        this <= 99999999 -> (this / 10000).toString() + "w"
        else -> NumberUtil.number(this * 0.00000001f, 1) + "亿"
    }
    return format
}

/**
 * Same thresholds and scaling as formatCountWan, with "万" as the suffix.
 */
fun Int.formatCountChinese(): String {
    val format = when {
        this <= 9999 -> this.toString()
        this <= 99999 -> NumberUtil.number(this * 0.0001f, 1) + "万"
        this <= 99999999 -> (this / 10000).toString() + "万"
        else -> NumberUtil.number(this * 0.00000001f, 1) + "亿"
    }
    return format
}

/**
 * Empty or null input is returned unchanged, as is the input when the encoding is unsupported or
 * an escape such as a stray "%" is malformed.
 */
fun urlDecode(value: String?): String? {
    try {
        if (!TextUtils.isEmpty(value)) {
            return URLDecoder.decode(value, "UTF-8")
        }
    } catch (e: UnsupportedEncodingException) {
        Logger.error(e)
    } catch (e: IllegalArgumentException) {
        Logger.error(e)
    }
    return value
}

/**
 * Scales the view up to 1.2 over 100 ms, then back to 1 over 100 ms, and runs action from the
 * chain's stop callback.
 */
fun scaleAnimate(view: View, action: () -> Unit) {
    ViewAnimator
            .animate(view)
            .scale(1f, 1.2f)
            .duration(100)
            .thenAnimate(view)
            .scale(1.2f, 1f)
            .duration(100)
            .onStop { action() }
            .start()
}

fun unescapeHtml(content: String?): String? {
    return content?.let {
        // "&amp;" is replaced after "&lt;" and "&gt;", so "&amp;lt;" comes out as "&lt;" and is
        // not decoded again.
        it.replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&amp;", "&")
                .replace("&#39;", "'")
                .replace("&quot;", "\"")
    }
}

/**
 * The anchored pattern accepts exactly six digits and nothing else.
 */
fun isSixDigitCode(checkString: CharSequence): Boolean {
    return !TextUtils.isEmpty(checkString) && codePattern.matcher(checkString).find()
}

fun isPhoneNumber(checkString: CharSequence): Boolean {
    return !TextUtils.isEmpty(checkString) && phonePattern.matcher(checkString).find()
}
