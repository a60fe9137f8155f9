/*
 * Holds the coin count from the coin key, zero when absent.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName

class FillInvitationResponse {
    @get:JvmName("getCoin")
    @SerializedName("coin")
    var coin: Int = 0
        private set
}
