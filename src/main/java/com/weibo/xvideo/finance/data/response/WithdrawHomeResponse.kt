/*
 * Holds the withdraw home payload that Gson fills: current money, the WithdrawType and
 * WithdrawMoney options, tips, and a dup_withdraw flag. The lists stay null when their keys are
 * absent.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.finance.data.entity.WithdrawMoney
import com.weibo.xvideo.finance.data.entity.WithdrawType

class WithdrawHomeResponse {
    @get:JvmName("getMoney")
    @SerializedName("money")
    var balance: Int = 0
        private set
    @get:JvmName("getTypes")
    @SerializedName("types")
    var types: ArrayList<WithdrawType>? = null
        private set
    @get:JvmName("getMoneys")
    @SerializedName("moneys")
    var moneyList: ArrayList<WithdrawMoney>? = null
        private set
    @get:JvmName("getTips")
    @SerializedName("tips")
    var tips: ArrayList<String>? = null
        private set

    /**
     * The getter takes the Java boolean form isDupWithdraw; the value is false when the key is
     * absent.
     */
    @get:JvmName("isDupWithdraw")
    @SerializedName("dup_withdraw")
    var withdrawnToday: Boolean = false
        private set
}
