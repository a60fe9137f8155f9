/*
 * Lets the calculator read a scrolling list: counts, visible range, child views, eligibility and
 * views by position.
 */
package com.weibo.xvideo.common.calculator

import android.view.View

interface ItemPositionProvider {

    val itemCount: Int

    val childCount: Int

    fun findFirstVisiblePosition(): Int

    fun findLastVisiblePosition(): Int

    fun getChildAt(index: Int): View?

    fun indexOfChild(view: View?): Int

    fun isActivatedItem(position: Int): Boolean

    fun getViewByPosition(position: Int): View?

}
