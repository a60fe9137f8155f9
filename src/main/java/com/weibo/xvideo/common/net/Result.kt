/*
 * Base response envelope. Gson fills code and msg, which default to zero and empty when absent.
 */
package com.weibo.xvideo.common.net

import com.google.gson.annotations.SerializedName

open class Result {

    @SerializedName("code")
    private var code: Int = 0

    @SerializedName("msg")
    private var msg: String = ""

    fun getCode() = code

    fun getMsg() = msg
}
