/*
 * Identifies the item an action concerns by an id and a source. Both are nullable, and Gson
 * serializes them under "id" and "source". Equality and hashing compare both fields.
 */
package com.weibo.xvideo.common.report

import com.google.gson.annotations.SerializedName

class ActionItem(id: String? = null, source: String? = null) {

    @SerializedName("id")
    private var id: String? = id

    @SerializedName("source")
    private var source: String? = source

    fun setId(id: String?) {
        this.id = id
    }

    fun setSource(source: String?) {
        this.source = source
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionItem) return false
        return id == other.id && source == other.source
    }

    /**
     * The hash combines the two fields as 31 times the id hash plus the source hash, counting null
     * as 0. This matches equals, so equal items hash alike. For example, two items with both
     * fields null both hash to 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ActionItem(id=$id, source=$source)"
    }

}
