/*
 * Label text and scheme string for a task's action button, both read from JSON by name.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TaskButton(
        @SerializedName("text") val text: String,
        @SerializedName("scheme") val scheme: String
) : Serializable {

    companion object
}
