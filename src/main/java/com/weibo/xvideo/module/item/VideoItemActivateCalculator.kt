/*
 * Connects a RecyclerView's scrolling to an ItemActiveCalculator that works out which row is
 * active, counting only rows whose view tag holds a VideoItem. attach creates the calculator,
 * forwards every scroll along with the latest scroll state, and reports each return to idle.
 * createCalculator can be used alone when the caller drives the calculator itself.
 */
package com.weibo.xvideo.module.item

import androidx.recyclerview.widget.RecyclerView

import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.calculator.ItemActiveCalculator
import com.weibo.xvideo.common.calculator.ItemActiveCalculatorImpl
import com.weibo.xvideo.common.calculator.ItemActiveCallback
import com.weibo.xvideo.common.calculator.RecyclerViewItemPositionProvider

object VideoItemActivateCalculator {

    fun attach(recyclerView: RecyclerView, callback: ItemActiveCallback) {
        val calculator = createCalculator(recyclerView, callback)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Kept here because onScrolled does not receive a state; it reads as idle until the
            // first state change arrives.
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    calculator.onStateIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                calculator.onScrolled(scrollState)
            }
        })
    }

    fun createCalculator(recyclerView: RecyclerView, callback: ItemActiveCallback): ItemActiveCalculator {
        // The predicate returns false for positions that have no laid-out view holder.
        val positionProvider = RecyclerViewItemPositionProvider(recyclerView) { position: Int ->
            val holder = recyclerView.findViewHolderForLayoutPosition(position) ?: return@RecyclerViewItemPositionProvider false
            val tag = holder.itemView?.getTag(R.id.tag_item)
            (tag as? VideoItem) != null
        }
        return ItemActiveCalculatorImpl(positionProvider, callback)
    }

}
