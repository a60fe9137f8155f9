/*
 * A horizontal scroll view that passes every scroll offset change to a listener and detects when
 * scrolling stops after a touch drag. When the finger lifts after a real drag, it samples scrollX
 * every 100 ms on the main-thread handler. It reports onScrollStop once two samples in a row are
 * equal. A flag can turn off touch scrolling while still tracking the touch.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {
    private static final int MIN_SCROLL_DISTANCE = 1;

    private boolean mScrollEnable = true;
    private boolean mOnTouchScrolling;
    /**
     * This is the last sampled scroll offset. It starts at 0 and only the stop-check runnable
     * writes it.
     */
    private int mScrollX;
    private OnScrollChangedListener mScrollViewListener;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mCheckScrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            // If a new drag has begun, the check ends without rescheduling, and the next finger
            // lift starts it again.
            if (!mOnTouchScrolling) {
                if (mScrollX == getScrollX()) {
                    if (mScrollViewListener != null) {
                        mScrollViewListener.onScrollStop();
                    }
                } else {
                    // Example: lift at 300, then samples of 420, 480 and 480 each set a new 100 ms
                    // poll until the repeated 480 reports the stop. Removing callbacks first keeps
                    // at most one check pending.
                    mHandler.removeCallbacks(mCheckScrollEndRunnable);
                    mHandler.postDelayed(mCheckScrollEndRunnable, 100);
                    mScrollX = getScrollX();
                }
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollEnable(boolean scrollEnable) {
        mScrollEnable = scrollEnable;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A touch counts as scrolling once a move drifts more than MIN_SCROLL_DISTANCE px
                // from the last stored offset, so a simple tap never starts stop detection.
                mOnTouchScrolling = mOnTouchScrolling
                        || Math.abs(getScrollX() - mScrollX) > MIN_SCROLL_DISTANCE;
                if (mOnTouchScrolling) {
                    // While the finger drags, any pending stop check is cancelled so a stop is not
                    // reported mid-drag.
                    mHandler.removeCallbacks(mCheckScrollEndRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnTouchScrolling) {
                    mOnTouchScrolling = false;
                    mHandler.removeCallbacks(mCheckScrollEndRunnable);
                    mHandler.postDelayed(mCheckScrollEndRunnable, 100);
                }
                break;
        }

        // When scrolling is disabled, the event is consumed without reaching the superclass, so
        // the view does not scroll. When enabled, the superclass result is returned.
        return !mScrollEnable || super.onTouchEvent(ev);
    }

    /**
     * onScrollChanged fires for every offset change, programmatic ones included. onScrollStop
     * fires only after a touch-started scroll settles.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);

        void onScrollStop();
    }
}
