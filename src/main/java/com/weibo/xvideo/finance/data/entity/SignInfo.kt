/*
 * Sign-in state returned by signList: whether today is signed, plus the ordered SignDay entries.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SignInfo : Serializable {
    @SerializedName("today")
    var today = false

    @SerializedName("list")
    var list = arrayListOf<SignDay>()

    companion object
}
