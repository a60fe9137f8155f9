/*
 * A withdrawal option with key, amount and optional tag. Equality and hashing use only key and
 * money, so two options that differ only in tag compare equal.
 */
package com.weibo.xvideo.finance.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class WithdrawMoney : Serializable {
    @SerializedName("key")
    val key = 0

    @SerializedName("money")
    val money: Int = 0

    @SerializedName("tag")
    val tag: String? = null

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WithdrawMoney

        if (key != other.key) return false
        if (money != other.money) return false

        return true
    }

    /**
     * Example: key 2, money 100 gives 31 * 2 + 100 = 162.
     */
    override fun hashCode(): Int {
        var result = key
        result = 31 * result + money
        return result
    }


}
