package com.weibo.xvideo.base

import android.content.Context
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.xvideo.common.tracker.ActionTracker

/**
 * A fragment with a tracker page id. With track(true) the page is started in ActionTracker while
 * the fragment is resumed and visible, and ended when it pauses.
 */
abstract class BaseTrackerFragment : BaseFragment() {

    private var tracking = false

    protected val mActivity: BaseActivity
        get() = requireActivity() as BaseActivity

    protected val mContext: Context
        get() = requireContext()

    open fun getPageId(): String = ""

    override fun getPageName(): String = getPageId()

    fun track(enable: Boolean?) {
        tracking = enable == true
    }

    /** Resumed, not hidden, and visible to the user here and in the parent fragment (a pager page). */
    fun isVisibleOnScreen(): Boolean =
        isResumed && !isHidden && userVisibleHint && (parentFragment?.userVisibleHint ?: true)

    override fun initView(view: View) {
        onViewCreated(view)
    }

    open fun onViewCreated(view: View) {
    }

    override fun onResume() {
        super.onResume()
        if (tracking && userVisibleHint) {
            ActionTracker.startPage(getPageId())
        }
    }

    override fun onPause() {
        super.onPause()
        if (tracking && userVisibleHint) {
            ActionTracker.endPage(getPageId())
        }
    }
}
