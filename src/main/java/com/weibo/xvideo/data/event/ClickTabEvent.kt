/*
 * Immutable value holding a tab index, with data-class value equality.
 */
package com.weibo.xvideo.data.event

data class ClickTabEvent(val tabIndex: Int) {
    companion object
}
