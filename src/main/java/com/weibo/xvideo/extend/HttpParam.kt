/*
 * Builds an HttpParam from key/value pairs, sending each supported value through the matching
 * typed put call.
 */
package com.weibo.xvideo.extend

import com.weibo.cd.base.network.request.HttpParam

inline fun buildHttpParam(vararg pairs: Pair<String, Any?>): HttpParam {
    val param = HttpParam()
    pairs.forEach { entry ->
        val value = entry.second
        // Values of any type outside these branches, such as Short, Char or a list, match nothing
        // and are silently dropped.
        when (value) {
            // A null value is still sent, as an empty string under its key.
            null -> param.put(entry.first, "")
            is Boolean -> param.put(entry.first, value)
            is Int -> param.put(entry.first, value)
            is Long -> param.put(entry.first, value)
            is Float -> param.put(entry.first, value)
            is Double -> param.put(entry.first, value)
            is String -> param.put(entry.first, value)
        }
    }
    return param
}
