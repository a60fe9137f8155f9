/*
 * Response envelope whose data is a map of payloads, read by key.
 */
package com.weibo.xvideo.common.net

import com.google.gson.annotations.SerializedName

class HttpResultExt<T> : Result() {

    @SerializedName("data")
    private var data: Map<String, T>? = null

    fun getData(): Map<String, T>? = data
}
