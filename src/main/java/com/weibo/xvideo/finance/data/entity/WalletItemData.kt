/*
 * One wallet entry with a total, a timestamp, a title and a description; every parameter has a
 * default, so absent keys leave 0, null or empty strings.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName

class WalletItemData(
        @SerializedName("total") val total: Int = 0,
        @SerializedName("timestamp") val timestamp: Long? = null,
        @SerializedName("title") val title: String? = "",
        @SerializedName("desc") val desc: String? = ""
)
