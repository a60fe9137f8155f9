/*
 * ViewPager whose swiping can be switched off and on at runtime.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ScrollableViewPager extends ViewPager {

    private boolean mIsScrollable = true;

    public ScrollableViewPager(@NonNull Context context) {
        super(context);
    }

    public ScrollableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mIsScrollable = scrollable;
    }

    @Override
    public void setCurrentItem(int item) {
        // Page changes through this overload animate only while scrolling is enabled; when it is
        // off the jump is immediate.
        super.setCurrentItem(item, mIsScrollable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When scrolling is off, touches are neither intercepted nor handled, so they pass to the
        // children or back up to the parent.
        return mIsScrollable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsScrollable && super.onTouchEvent(event);
    }
}
