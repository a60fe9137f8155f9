/*
 * Holds one comment parsed from JSON: id, text, author, reply flag and creation time. It is
 * Serializable, as is the User it holds.
 */
package com.weibo.xvideo.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Comment(@SerializedName("cid") val cid: Long,
                   @SerializedName("text") val text: String,
                   @SerializedName("user") val user: User,
                   @SerializedName("reply") private val reply: Boolean,
                   @SerializedName("create_time") val createTime: Long) : Serializable {

    companion object
}
