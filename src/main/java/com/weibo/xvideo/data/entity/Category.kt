/*
 * Gson-mapped category that pairs the "cid" id with the "name" value stored in text, and is
 * Serializable with a fixed version id.
 */
package com.weibo.xvideo.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Category(@SerializedName("cid") var cid: String,
                    @SerializedName("name") var text: String) : Serializable {

    companion object {
        private const val serialVersionUID = 42L
    }
}
