package com.weibo.cd.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages up and down: pages are laid out horizontally as usual but drawn stacked
 * vertically, and touch coordinates are swapped before the pager sees them.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Cancels the horizontal slide and moves each page by its height instead.
        setPageTransformer(true, (page, position) -> {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Scaled by the view's aspect ratio, so a full-height drag becomes a full-width drag.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapped back so child views get the real coordinates.
        swapXY(ev);
        return intercepted;
    }

    private float minPageOffset;
    private int dragStartItem;

    /**
     * A drag that moves the page by less than this part of its height goes back to the page it
     * started on.
     */
    public void setMinPageOffset(float minPageOffset) {
        this.minPageOffset = minPageOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragStartItem = getCurrentItem();
        }
        float moved = getWidth() > 0 ? Math.abs(getScrollX() - dragStartItem * getWidth()) / (float) getWidth() : 0f;
        boolean handled = super.onTouchEvent(swapXY(ev));
        if (action == MotionEvent.ACTION_UP && moved < minPageOffset && getCurrentItem() != dragStartItem) {
            setCurrentItem(dragStartItem, true);
        }
        return handled;
    }
}
