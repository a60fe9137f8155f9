/*
 * Serializable author profile parsed by Gson. Two users are equal when their uid matches, whatever
 * their names or images, and the hash comes from uid alone.
 */
package com.weibo.xvideo.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : Serializable {
    /**
     * 用户ID
     */
    @SerializedName(value = "uid", alternate = ["id"])
    val uid = 0L
    /**
     * 用户昵称
     */
    @SerializedName(value = "nickname", alternate = ["name"])
    val nickname = ""
    /**
     * 用户头像
     */
    @SerializedName("image")
    var image = ""
    /**
     * 用户简介
     */
    @SerializedName("description")
    val description = ""
    /**
     * 认证信息
     */
    @SerializedName("verified_reason")
    val verifiedReason = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is User) return false

        if (uid != other.uid) return false

        return true
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    companion object


}
