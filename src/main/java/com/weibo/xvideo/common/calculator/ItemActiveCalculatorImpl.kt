/*
 * Keeps at most one list item active and reports each change through ItemActiveCallback. When
 * scrolling stops, it finds the most visible eligible child above 70%, syncs with the position the
 * callback reports as active, and then may switch. Settling always deactivates the current item
 * and clears the state. Dragging does so only once the current item shows under 70%. currentItem
 * and previousItem carry state between calls, and position -1 means none.
 */
package com.weibo.xvideo.common.calculator

import android.graphics.Rect
import android.view.View

/**
 * 条目播放管理
 */
class ItemActiveCalculatorImpl(
    positionProvider: ItemPositionProvider,
    private val callback: ItemActiveCallback?
) : BaseItemActiveCalculator(positionProvider) {

    // 当前活跃元素
    private val currentItem = ItemWrapper()

    // 上次活跃元素
    private val previousItem = ItemWrapper()

    /**
     * A candidate takes over only when the current item shows under 70%, which counts as 0 if it
     * has no view. For example, a current item at 80% stays active even when a candidate is at
     * 95%.
     */
    override fun onIdleItems(positionProvider: ItemPositionProvider) {
        // 寻找最符合激活的条目
        val activeItem = findMostVisibleItem(positionProvider)
        // 刷新激活项信息
        syncActiveItem(positionProvider)
        // 可视比例大于70%，才进入激活流程
        if (activeItem.position >= 0 && currentItem != activeItem && computeVisiblePercent(currentItem.view) < 70) {
            // 设置当前活跃元素
            currentItem.set(activeItem.position, activeItem.view)
            // 判断当前活跃状态
            if (previousItem != currentItem) {
                // 停用之前的活跃元素
                if (previousItem.hasView()) {
                    notifyDeactivate(previousItem.view, previousItem.position)
                }
                // 记录最新的活跃状态
                previousItem.set(currentItem.position, currentItem.view)
                // 激活元素执行活跃操作
                notifyActivate(currentItem.view, currentItem.position)
            }
        }
    }

    override fun onSettlingItems(positionProvider: ItemPositionProvider) {
        // 置于非活跃态
        if(currentItem.hasView()) {
            notifyDeactivate(currentItem.view, currentItem.position)
        }
        currentItem.set(-1)
        previousItem.set(-1)
    }

    override fun onDraggingItems(positionProvider: ItemPositionProvider) {
        // 当前活跃元素可视比例小于70%，置于非活跃态
        if (currentItem.hasView() && computeVisiblePercent(currentItem.view) < 70) {
            notifyDeactivate(currentItem.view, currentItem.position)
            currentItem.set(-1)
            previousItem.set(-1)
        }
    }

    /**
     * 找到最符合的可活跃的条目
     */
    private fun findMostVisibleItem(positionProvider: ItemPositionProvider): ItemWrapper {
        // 从后面开始寻找
        var position = positionProvider.findLastVisiblePosition()
        // 子元素编号
        var current = positionProvider.childCount - 1
        // 是否为最后一个元素
        val lastItem = position == positionProvider.itemCount - 1
        // 可见最大比例
        var maxVisiblePercent = 0
        // 激活元素
        val activeItem = ItemWrapper(-1)
        // 开始检测可活跃条目
        while (current >= 0) {
            if (positionProvider.isActivatedItem(position)) {
                // 获取该位置的界面
                val view = positionProvider.getChildAt(current)
                // 界面可见的比例
                val visiblePercent = computeVisiblePercent(view)
                // Children are scanned from last to first. On a tie, the strict > keeps the lower
                // item when the list's last item is on screen, while >= otherwise lets the upper
                // one win. For example, positions 5 and 6 both at 100% give 6 if 6 is the last
                // item, else 5.
                if (lastItem) {
                    if(visiblePercent > maxVisiblePercent && visiblePercent > 70) {
                        activeItem.set(position, view)
                        maxVisiblePercent = visiblePercent
                    }
                } else {
                    if(visiblePercent >= maxVisiblePercent && visiblePercent > 70) {
                        activeItem.set(position, view)
                        maxVisiblePercent = visiblePercent
                    }
                }
            }
            // Child index and position move down together, which assumes child order matches
            // adapter order with no gaps.
            position --
            current --
        }
        return activeItem
    }

    private fun notifyActivate(view: View?, position: Int) {
        if(view != null) {
            callback?.activate(view, position)
        }
    }

    private fun notifyDeactivate(view: View?, position: Int) {
        if(view != null) {
            callback?.deactivate(view, position)
        }
    }

    // 同步激活的Item
    private fun syncActiveItem(positionProvider: ItemPositionProvider) {
        // The callback's position overrides local state. A null callback or a negative position
        // clears both records, and a position whose view isn't laid out leaves currentItem as it
        // was.
        val position = callback?.activatedPosition ?: -1
        if (position < 0) {
            currentItem.set(-1)
            previousItem.set(-1)
        } else if (position != currentItem.position) {
            val view = positionProvider.getViewByPosition(position)
            if (view != null) {
                currentItem.set(position, view)
            }
        }
    }

    // 可视比例
    private fun computeVisiblePercent(view: View?): Int {
        val visibleRect = Rect()
        return if (view != null && view.getLocalVisibleRect(visibleRect)) {
            val viewHeight = view.height
            // top > 0 means the view is clipped at the top, and a bottom below the height means it
            // is clipped at the bottom. With height 400, top 100 gives 75 and bottom 200 gives 50.
            // A view that isn't visible at all gives 0.
            if(visibleRect.top > 0) {
                (viewHeight - visibleRect.top) * 100 / viewHeight
            } else if (visibleRect.bottom in 1..(viewHeight - 1)) {
                visibleRect.bottom * 100 / viewHeight
            } else {
                100
            }
        } else {
            0
        }
    }

    private class ItemWrapper(var position: Int = 0, var view: View? = null) {
        fun hasView(): Boolean = view != null

        fun set(position: Int, view: View? = null): ItemWrapper {
            this.position = position
            this.view = view
            return this
        }

        /**
         * Equality uses the position only, so a different view at the same position counts as the
         * same item and triggers no activate or deactivate.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as ItemWrapper
            return position == other.position
        }

        override fun hashCode(): Int {
            return 31 * position.hashCode() + (view?.hashCode() ?: 0)
        }
    }

}
