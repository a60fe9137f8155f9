/*
 * Contract for list items: Status returns 0, Advertise 1, Time 2.
 */
package com.weibo.xvideo.data.entity

import java.io.Serializable

interface Typeable : Serializable {
    fun getItemType(): Int

    companion object
}
