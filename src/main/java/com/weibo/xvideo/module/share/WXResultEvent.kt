/*
 * Carries a result code, a private message, and mutable params and extra fields.
 */
package com.weibo.xvideo.module.share

import android.util.ArrayMap

class WXResultEvent(val code: Int, private val message: String?) {
    companion object

    var params = ArrayMap<String, String>()
    var extra = ""
}
