package com.weibo.cd.base.view.bounce.adapter;

import android.view.View;

import com.weibo.cd.base.view.VerticalViewPager;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Tracks the pager's scroll position so the bounce decorator can tell when the last page is fully
 * shown; the top edge never reports over-scroll.
 */
public class VerticalViewPagerOverScrollDecorAdapter implements VerticalViewPager.OnPageChangeListener, IOverScrollDecoratorAdapter {

    // References
    protected final VerticalViewPager pager;

    // View pager position tracking
    protected int currentPage = 0;
    protected float pageOffset;

    public VerticalViewPagerOverScrollDecorAdapter(VerticalViewPager pager) {
        this.pager = pager;
        this.pager.addOnPageChangeListener(this);
        // Seeds the position from the pager because no scroll callback fires until the user moves
        // it.
        currentPage = this.pager.getCurrentItem();
        pageOffset = 0;
    }

    @Override
    public View getView() {
        return pager;
    }

    @Override
    public boolean isInAbsoluteStart() {
        //vertical always false
        return false;
    }

    @Override
    public boolean isInAbsoluteEnd() {
        // True only on the last page with no partial offset; a missing adapter reports false,
        // and with zero items the count test never matches.
        return (this.pager.getAdapter() != null
                && currentPage == (this.pager.getAdapter().getCount() - 1) && pageOffset == 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position is the page above the visible edge, so it equals the last index only once
        // scrolling has fully settled there.
        this.currentPage = position;
        this.pageOffset = positionOffset;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        //Do nothing
    }
}
