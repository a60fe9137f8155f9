/*
 * Maps RecyclerView scroll states onto three hooks that a subclass fills in, passing each one the
 * position provider given at construction.
 */
package com.weibo.xvideo.common.calculator

abstract class BaseItemActiveCalculator(
        private val positionProvider: ItemPositionProvider
): ItemActiveCalculator {

    /**
     * Final, so an explicit idle call always runs the same path as scroll state 0.
     */
    final override fun onStateIdle() {
        onIdleItems(positionProvider)
    }

    override fun onScrolled(scrollState: Int) {
        // RecyclerView scroll states: 0 idle, 1 dragging, 2 settling
        when (scrollState) {
            0 -> onIdleItems(positionProvider)
            1 -> onDraggingItems(positionProvider)
            2 -> onSettlingItems(positionProvider)
        }
    }

    protected abstract fun onIdleItems(positionProvider: ItemPositionProvider)

    protected abstract fun onDraggingItems(positionProvider: ItemPositionProvider)

    protected abstract fun onSettlingItems(positionProvider: ItemPositionProvider)

}
