package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName

class WithdrawResponse {
    @get:JvmName("getTips")
    @SerializedName("tips")
    var tips: ArrayList<String>? = null
        /**
         * Holds the tips list from a withdraw reply, null when absent.
         */
        private set
}
