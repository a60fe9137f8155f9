/*
 * Invitation record read by Gson, pairing a user, which may be null, with day and coin counts.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.User

data class Invitation(
        @SerializedName("user") val user: User?,
        @SerializedName("day") val day: Int,
        @SerializedName("coin") val coin: Int
) {
    companion object
}
