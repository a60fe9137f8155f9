/*
 * Wraps an ad view as a list item of type 1. Two wrappers are equal only when they are of the same
 * class and hold equal views, and the hash comes from the view alone.
 */
package com.weibo.xvideo.data.entity

import com.qq.e.ads.nativ.NativeExpressADView

class Advertise(val view: NativeExpressADView) : Typeable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Advertise

        if (view != other.view) return false

        return true
    }

    override fun hashCode(): Int {
        return view.hashCode()
    }

    override fun getItemType() = 1
}
