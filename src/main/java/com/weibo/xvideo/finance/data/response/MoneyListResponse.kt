/*
 * Extends ListResponse with one page of wallet items from the moneys key; it stays null when the
 * key is absent.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.response.ListResponse
import com.weibo.xvideo.finance.data.entity.WalletItemData

class MoneyListResponse : ListResponse() {
    @get:JvmName("getMoneys")
    @SerializedName("moneys")
    var moneys: ArrayList<WalletItemData>? = null
        private set
}
