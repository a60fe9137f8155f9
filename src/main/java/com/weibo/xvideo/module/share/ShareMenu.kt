/*
 * Describes one share-menu entry: icon, label, an optional alternate label shown while selected,
 * and an integer type naming the share target.
 */
package com.weibo.xvideo.module.share

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class ShareMenu(
        @DrawableRes val icon: Int,
        @StringRes val text: Int,
        val type: Int,
        val isSelected: Boolean = false,
        @StringRes val textSelected: Int = 0) {

    companion object {
        /**
         * Padding entries that buildShareMenus appends to fill the menu.
         */
        const val TYPE_BLANK = 999
        const val TYPE_WEIBO = 1000
        const val TYPE_WECHAT = 1001
        const val TYPE_PYQ = 1002
        const val TYPE_QQ = 1003
        const val TYPE_QQ_ZONE = 1004
    }
}
