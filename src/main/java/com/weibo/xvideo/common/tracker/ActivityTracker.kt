/*
 * Lifecycle callbacks that feed page tracking, touch capture and a count of running activities. On
 * resume and pause, a BaseActivity's page id, or a fixed id for ProxyActivity, goes to
 * ActionTracker.startPage or endPage. The general resume or pause is then forwarded to
 * ActionTracker and Bugtags. The started and stopped callbacks keep a running count to detect the
 * app crossing zero started activities.
 */
package com.weibo.xvideo.common.tracker

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent

import cn.ezandroid.ezpermission.ProxyActivity

import com.bugtags.library.Bugtags
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.DispatchTouchListener
import com.weibo.xvideo.common.AppManager
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.module.push.PushHelper

class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities started but not yet stopped; each pass through zero triggers an
     * AppManager call.
     */
    private var startedCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is BaseActivity) {
            // Only BaseActivity offers a dispatch touch hook, so other activities send no touch
            // events to Bugtags.
            activity.setDispatchTouchListener(object : DispatchTouchListener {
                override fun dispatchTouchEvent(event: MotionEvent) {
                    Bugtags.onDispatchTouchEvent(activity, event)
                }
            })
        }
        PushHelper.onAppStart2(activity)
    }

    override fun onActivityStarted(activity: Activity?) {
        // Runs only on the first start after the count reached zero, such as at launch or when the
        // app returns from the background.
        if (startedCount == 0) {
            AppManager.trackAppEnter()
            ActionReporter.reportStart()
        }
        startedCount++
    }

    override fun onActivityResumed(activity: Activity?) {
        activity?.let {
            if (it is BaseActivity) {
                val pageId = it.pageName
                ActionTracker.startPage(pageId)
            } else if (it is ProxyActivity) {
                // Fixed page id for the permission proxy activity
                ActionTracker.startPage("1038")
            }
            ActionTracker.onResume(it)
            Bugtags.onResume(it)
        }
    }

    override fun onActivityPaused(activity: Activity?) {
        activity?.let {
            if (it is BaseActivity) {
                val pageId = it.pageName
                ActionTracker.endPage(pageId)
            } else if (it is ProxyActivity) {
                ActionTracker.endPage("1038")
            }
            ActionTracker.onPause(it)
            Bugtags.onPause(it)
        }
    }

    override fun onActivityStopped(activity: Activity?) {
        startedCount--
        if (startedCount == 0) {
            AppManager.trackAppExit()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

}
