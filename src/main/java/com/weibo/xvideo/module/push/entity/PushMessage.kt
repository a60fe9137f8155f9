/*
 * Channel-neutral push message passed to Callback.onMessageArrive. SinaPushReceiver fills it from
 * a PushEntity: content goes to description, the nested scheme and image are copied, and target is
 * set to Target.NONE.
 */
package com.weibo.xvideo.module.push.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.module.push.Target

class PushMessage {
    /**
     * 标题
     */
    @SerializedName("title")
    var title: String? = null
    /**
     * 描述
     */
    @SerializedName("description")
    var description: String? = null
    /**
     * 打开的页面
     */
    @SerializedName("scheme")
    var scheme: String? = null
    /**
     * 推送渠道
     */
    @SerializedName("target")
    var target: Target? = null
    /**
     * 推送图片
     */
    @SerializedName("image")
    var image: String? = null

    /**
     * Used for logging; fields that are null print as "null".
     */
    override fun toString(): String {
        return "PushMessage[title=$title, description=$description, scheme=$scheme, target=$target, image=$image]"
    }
}
