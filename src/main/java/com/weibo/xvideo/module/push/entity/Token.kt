/*
 * Registration result passed to Callback.onRegister. On success SinaPushReceiver sets regId and
 * target and leaves code at 0. After a failed channel switch it sets code and msg instead and
 * leaves regId null.
 */
package com.weibo.xvideo.module.push.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.module.push.Target

class Token {
    /**
     * deviceId or regId
     */
    @SerializedName("regId")
    var regId: String? = null

    @SerializedName("target")
    var target: Target? = null

    /**
     * 错误码
     */
    @SerializedName("code")
    var code: Long = 0

    /**
     * 错误信息
     */
    @SerializedName("msg")
    var msg: String? = null
    override fun toString(): String {
        return "Token[regId=$regId, target=$target, code=$code, msg=$msg]"
    }


}
