/*
 * Holds the bonus home payload that Gson fills from the JSON keys named in each SerializedName,
 * with private setters so other code only reads it. It implements Serializable, so SignInfo and
 * Task must be serializable too, or Java serialization of a filled instance fails.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.finance.data.entity.Task
import java.io.Serializable

class BonusHomeResponse : Serializable {
    @get:JvmName("getSignInfo")
    @SerializedName("signin")
    var signInfo: SignInfo? = null
        private set
    @get:JvmName("getTotalCoin")
    @SerializedName("total_coin")
    var totalCoin: Int = 0
        private set
    @get:JvmName("getTotalMoney")
    @SerializedName("total_money")
    var totalMoney: Int = 0
        private set
    @get:JvmName("getRateCoin")
    @SerializedName("rate_coin")
    var rateCoin: Int = 0
        private set
    @get:JvmName("getRateMoney")
    @SerializedName("rate_money")
    var rateMoney: Int = 0
        private set
    @get:JvmName("getTasks")
    @SerializedName("tasks")
    var tasks: ArrayList<Task> = arrayListOf()
        private set

    companion object

}
