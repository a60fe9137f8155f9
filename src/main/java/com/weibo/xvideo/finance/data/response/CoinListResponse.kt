/*
 * Extends ListResponse with one page of wallet items read from the coins key; it stays null when
 * the key is absent.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.response.ListResponse
import com.weibo.xvideo.finance.data.entity.WalletItemData

class CoinListResponse : ListResponse() {
    @get:JvmName("getCoins")
    @SerializedName("coins")
    var coins: ArrayList<WalletItemData>? = null
        private set
}
