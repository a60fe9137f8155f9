package com.weibo.xvideo.extend

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Finds the view on first read, so the activity's content view must be set by then.
 */
fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id)!! }

/**
 * The fragment's view with this id, found on first read (after onCreateView).
 */
fun <V : View> Fragment.required(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { requireView().findViewById<V>(id)!! }
