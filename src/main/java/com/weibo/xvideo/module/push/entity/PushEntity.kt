/*
 * Gson model of the JSON string found under a Sina push packet's "extra" key; its nested "xvideo"
 * object supplies the scheme and image.
 */
package com.weibo.xvideo.module.push.entity

import com.google.gson.annotations.SerializedName

class PushEntity {
    @SerializedName("title")
    val title: String? = null
    @SerializedName("content")
    val content: String? = null
    @SerializedName("xvideo")
    val extra: Extra? = null

    class Extra {
        @SerializedName("scheme")
        val scheme: String? = null
        @SerializedName("image")
        val image: String? = null
    }
}
