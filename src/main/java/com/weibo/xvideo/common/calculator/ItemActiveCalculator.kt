/*
 * Contract fed scroll states and idle signals to choose active items.
 */
package com.weibo.xvideo.common.calculator

interface ItemActiveCalculator {

    fun onScrolled(scrollState: Int)

    fun onStateIdle()

}
