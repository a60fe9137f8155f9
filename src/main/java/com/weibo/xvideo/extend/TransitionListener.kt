package com.weibo.xvideo.extend

import android.transition.Transition

// Transition listener whose pause and resume callbacks do nothing by default.
interface TransitionListener : Transition.TransitionListener {

    /**
     * Start, end and cancel must still be implemented.
     */
    override fun onTransitionStart(transition: Transition)

    override fun onTransitionEnd(transition: Transition)

    override fun onTransitionCancel(transition: Transition)

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
