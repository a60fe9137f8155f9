/*
 * Receives activation changes for list items and reports the position it treats as active.
 */
package com.weibo.xvideo.common.calculator

import android.view.View

interface ItemActiveCallback {

    fun activate(activeView: View, position: Int)

    fun deactivate(currentView: View, position: Int)

    fun deactivate2(currentView: View, position: Int) { }

    val activatedPosition: Int

}
