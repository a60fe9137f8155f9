/*
 * Adds a bounce-back over-scroll effect to a vertical pager. Each setAdapter call builds a
 * decorator adapter that follows page scrolls, then wraps it in a vertical bounce decorator. The
 * drag ratio and both listeners are read only at that moment, so they must be set before
 * setAdapter.
 */
package com.weibo.cd.base.view.bounce;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

import com.weibo.cd.base.view.VerticalViewPager;
import com.weibo.cd.base.view.bounce.adapter.VerticalViewPagerOverScrollDecorAdapter;

import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;

public class BounceBackVerticalViewPager extends VerticalViewPager {

    public BounceBackVerticalViewPager(Context context) {
        super(context);
    }

    public BounceBackVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passed to the decorator as its forward drag ratio.
     */
    private float mTouchDragRatioFwd = 3.0f;
    private IOverScrollStateListener mOverScrollStateListener;
    private IOverScrollUpdateListener mOverScrollUpdateListener;

    /**
     * Takes effect only for decorators built by a later setAdapter call.
     */
    public void setTouchDragRatioFwd(float touchDragRatioFwd) { this.mTouchDragRatioFwd = touchDragRatioFwd; }

    public void setOverScrollUpdateListener(IOverScrollUpdateListener overScrollUpdateListener) { this.mOverScrollUpdateListener = overScrollUpdateListener; }
    public void setOverScrollStateListener(IOverScrollStateListener overScrollStateListener) { this.mOverScrollStateListener = overScrollStateListener; }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The adapter is installed first, so the decorator adapter starts from a valid current
        // item and page count.
        super.setAdapter(adapter);

        // The constructor registers itself as a page-change listener and captures
        // getCurrentItem().
        final VerticalViewPagerOverScrollDecorAdapter overScrollDecorAdapter =
                new VerticalViewPagerOverScrollDecorAdapter(this);
        VerticalOverScrollBounceEffectDecorator verticalOverScrollBounceEffectDecorator =
                new VerticalOverScrollBounceEffectDecorator(overScrollDecorAdapter,
                        mTouchDragRatioFwd,
                        1f,
                        -2f);
        // The listener fields are copied now, so setting them after setAdapter does not reach this
        // decorator.
        verticalOverScrollBounceEffectDecorator.setOverScrollStateListener(mOverScrollStateListener);
        verticalOverScrollBounceEffectDecorator.setOverScrollUpdateListener(mOverScrollUpdateListener);
    }
}
