/*
 * One day of the sign-in calendar: whether it is signed and its coin amount; missing keys keep
 * false and 0.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SignDay : Serializable {
    @SerializedName("signed")
    val signed = false

    @SerializedName("coin")
    val coin = 0

    companion object
}
