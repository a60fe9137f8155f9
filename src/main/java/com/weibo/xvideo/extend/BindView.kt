package com.weibo.xvideo.extend

import android.app.Activity
import android.view.View

/**
 * Finds the view on first read, so the activity's content view must be set by then.
 */
fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id)!! }
