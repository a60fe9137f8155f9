/*
 * Holds request parameters as string key/value pairs. Typed put helpers turn numbers and booleans
 * into strings with toString. They pass through the overridden put, which drops empty values, so a
 * key is present only when it has content. create fills a map from pairs, and toQueryString
 * renders the current entries.
 */
package com.weibo.xvideo.common.net

import android.text.TextUtils
import androidx.collection.ArrayMap

class HttpParam : ArrayMap<String, String>() {

    companion object {

        /**
         * A null value becomes an empty string, which put does not store. A value of any other
         * type, such as a list, matches no branch and is skipped. For example, create("uid" to 5L,
         * "q" to null) holds only uid=5.
         */
        fun create(vararg map: Pair<String, Any?>) =
            HttpParam().apply {
                map.forEach { (key, value) ->
                    with(value) {
                        when (this) {
                            null -> put(key, "")
                            is Boolean -> putBoolean(key, this)
                            is Int -> putInt(key, this)
                            is Long -> putLong(key, this)
                            is Float -> putFloat(key, this)
                            is Double -> putDouble(key, this)
                            is String -> put(key, this)
                        }
                    }
                }
            }
    }

    fun putInt(key: String, value: Int) {
        put(key, value.toString())
    }

    fun putLong(key: String, value: Long) {
        put(key, value.toString())
    }

    fun putBoolean(key: String, value: Boolean) {
        put(key, value.toString())
    }

    fun putFloat(key: String, value: Float) {
        put(key, value.toString())
    }

    fun putDouble(key: String, value: Double) {
        put(key, value.toString())
    }

    // Empty values are not stored
    override fun put(key: String, value: String): String? {
        // Returns the given value, not the previous one. An empty value leaves any existing entry
        // for the key unchanged.
        if (!TextUtils.isEmpty(value)) {
            super.put(key, value)
        }
        return value
    }

    fun removeKeys(map: Map<String, String>) {
        map.forEach { (key, _) ->
            remove(key)
        }
    }

    /**
     * Pairs are joined as key=value with & and no URL encoding; an empty map yields an empty string.
     */
    fun toQueryString(): String {
        return toMap().asSequence()
            .map { (key, value) -> "$key=$value" }
            .joinToString("&")
    }
}
