package com.weibo.xvideo.extend

import android.app.Activity
import android.view.View
import com.weibo.cd.base.BaseFragment

/**
 * Finds the view on first read, so the activity's content view must be set by then.
 */
fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id)!! }

/**
 * The same for a fragment: the view is found in its root view on first read, after onCreateView.
 */
fun <V : View> BaseFragment.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id)!! }
