/*
 * Holds the wallet home payload: the total money, plus separate money and coin item lists that
 * each have their own next cursor. The lists stay null when their keys are missing and the cursors
 * default to "0". All setters are private, so only Gson fills the fields.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.finance.data.entity.WalletItemData

class WalletHomeResponse {
    @get:JvmName("getTotalMoney")
    @SerializedName("total_money")
    var totalMoney: Int = 0
        private set
    @get:JvmName("getMoneys")
    @SerializedName("moneys")
    var moneys: ArrayList<WalletItemData>? = null
        private set
    @get:JvmName("getCoins")
    @SerializedName("coins")
    var coins: ArrayList<WalletItemData>? = null
        private set
    @get:JvmName("getMoneysNextCursor")
    @SerializedName("moneys_next_cursor")
    var moneysNextCursor: String = "0"
        private set
    @get:JvmName("getCoinsNextCursor")
    @SerializedName("coins_next_cursor")
    var coinsNextCursor: String = "0"
        private set
}
