/*
 * Lets code watch every touch event a BaseActivity dispatches, without consuming it.
 */
package com.weibo.cd.base;

import android.view.MotionEvent;

public interface DispatchTouchListener {
    void dispatchTouchEvent(MotionEvent ev);
}
