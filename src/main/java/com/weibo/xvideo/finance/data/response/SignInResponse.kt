/*
 * Holds the coin count and SignDay list of a sign-in reply; signins starts empty, so a missing key
 * yields an empty list.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.finance.data.entity.SignDay

class SignInResponse {
    @get:JvmName("getCoin")
    @SerializedName("coin")
    var coin: Int = 0
        private set
    @get:JvmName("getSignins")
    @SerializedName("signins")
    var signins: ArrayList<SignDay> = arrayListOf()
        private set
}
