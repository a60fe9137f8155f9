/*
 * Serializable category with an id and display text, filled by Gson from the JSON fields cid and
 * name.
 */
package com.weibo.xvideo.module.config

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Category(
    @SerializedName("cid")
    val cid: String,
    @SerializedName("name")
    val text: String
) : Serializable {
    companion object
}
