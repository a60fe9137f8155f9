package com.weibo.cd.base.view.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that scrolls away before the content below it
 * does. The content gets the height that is left once the header is scrolled up to
 * scrollPaddingTop. Scrolls of the current scrollable view (a RecyclerView, through nested
 * scrolling) and drags on the header move the header first.
 */
public class ScrollableLayout extends LinearLayout {

    public interface OnScrollListener {

        void onScroll(int currentY, int maxY);
    }

    private final int touchSlop;
    private View scrollableView;
    private OnScrollListener onScrollListener;
    private int scrollPaddingTop;
    private boolean enabled = true;
    private int maxY;
    private float lastY;
    private boolean onHeader;
    private boolean dragging;

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The view that scrolls the content, which takes over once the header is scrolled away.
     */
    public void setCurrentScrollableView(View view) {
        scrollableView = view;
    }

    /**
     * How much of the header stays in view when it is scrolled up as far as it goes.
     */
    public void setScrollPaddingTop(int padding) {
        scrollPaddingTop = padding;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * While false the header does not scroll.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() == 0) {
            return;
        }
        maxY = Math.max(0, getChildAt(0).getMeasuredHeight() - scrollPaddingTop);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t, maxY);
        }
    }

    private boolean contentAtTop() {
        return scrollableView == null || !scrollableView.canScrollVertically(-1);
    }

    /**
     * The part of dy (positive: content moves up) that the header takes.
     */
    private int headerPart(int dy) {
        if (!enabled) {
            return 0;
        }
        if (dy > 0) {
            return Math.min(dy, maxY - getScrollY());
        }
        return contentAtTop() ? Math.max(dy, -getScrollY()) : 0;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int part = headerPart(dy);
        scrollBy(0, part);
        consumed[1] = part;
    }

    /**
     * Starts a drag once a touch that began on the header has moved past the touch slop.
     */
    private boolean checkDrag(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            View header = getChildAt(0);
            onHeader = header != null && lastY + getScrollY() < header.getBottom();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && onHeader && !dragging
                && Math.abs(event.getY() - lastY) > touchSlop) {
            dragging = true;
            lastY = event.getY();
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return checkDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!checkDrag(event)) {
            return onHeader;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int dy = Math.round(lastY - event.getY());
            lastY = event.getY();
            int part = headerPart(dy);
            scrollBy(0, part);
            if (scrollableView != null && dy != part) {
                scrollableView.scrollBy(0, dy - part);
            }
        }
        return true;
    }
}
