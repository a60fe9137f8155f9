/*
 * Implements ItemPositionProvider over a RecyclerView. It reads counts and views from the view and
 * its layout manager, and leaves eligibility to the isActivateItem function passed in.
 */
package com.weibo.xvideo.common.calculator

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class RecyclerViewItemPositionProvider(
    private val recyclerView: RecyclerView,
    private val isActivateItem: (Int) -> Boolean
): ItemPositionProvider {

    override val itemCount: Int
        get() = recyclerView.adapter?.itemCount ?: 0

    override val childCount: Int
        get() = recyclerView.childCount

    override fun findFirstVisiblePosition(): Int {
        val manager = recyclerView.layoutManager
        return when (manager) {
            is LinearLayoutManager -> {
                manager.findFirstVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                if (manager.childCount > 0) {
                    manager.findFirstVisibleItemPositions(null)[0]
                } else 0
            }
            else -> 0
        }
    }

    override fun findLastVisiblePosition(): Int {
        val manager = recyclerView.layoutManager
        return when (manager) {
            is LinearLayoutManager -> {
                // LinearLayoutManager, which GridLayoutManager extends, returns
                // RecyclerView.NO_POSITION (-1) here when nothing is visible.
                manager.findLastVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                // Staggered grids report one position per span, and only span 0 is used. With no
                // children, or with any other layout manager, the result is 0.
                if (manager.childCount > 0) {
                    manager.findLastVisibleItemPositions(null)[0]
                } else 0
            }
            else -> 0
        }
    }

    /**
     * The index counts attached children in layout order, not adapter positions.
     */
    override fun getChildAt(index: Int): View? {
        val manager = recyclerView.layoutManager
        return manager?.getChildAt(index)
    }

    override fun indexOfChild(view: View?): Int {
        return if(view != null) {
            recyclerView.indexOfChild(view)
        } else {
            -1
        }
    }

    override fun isActivatedItem(position: Int): Boolean {
        return isActivateItem(position)
    }

    override fun getViewByPosition(position: Int): View? {
        // Null when that position isn't currently laid out, such as an item scrolled off screen.
        val viewHolder = recyclerView.findViewHolderForLayoutPosition(position)
        return viewHolder?.itemView
    }

}
