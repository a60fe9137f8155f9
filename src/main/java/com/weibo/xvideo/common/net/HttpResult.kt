/*
 * Response envelope whose Gson-filled data field holds one typed payload.
 */
package com.weibo.xvideo.common.net

import com.google.gson.annotations.SerializedName

class HttpResult<T> : Result() {

    @SerializedName("data")
    private var data: T? = null

    fun getData(): T? = data
}
