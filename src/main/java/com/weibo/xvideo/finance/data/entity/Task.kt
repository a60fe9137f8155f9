/*
 * A task read by Gson, with progress as current out of total, a coin reward, and a description and
 * action button that stay null when absent.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Task : Serializable {
    @SerializedName("name")
    val name = ""

    @SerializedName("description")
    val description: String? = null

    @SerializedName("current")
    val current = 0

    @SerializedName("total")
    val total = 0

    @SerializedName("coin")
    val coin = 0

    @SerializedName("button")
    val button: TaskButton? = null

    companion object
}
