/*
 * A withdrawal channel with its type code and whether it is enabled; missing keys leave 0 and
 * false.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class WithdrawType : Serializable {
    @SerializedName("type")
    val type = 0

    @SerializedName("enable")
    val enable = false

    companion object
}
