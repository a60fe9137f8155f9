package com.weibo.cd.base.view.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weibo.cd.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of text tabs with a line under the selected one. It follows a
 * ViewPager through {@link TabLayoutOnPageChangeListener} and drives it through
 * {@link ViewPagerOnTabSelectedListener}. Styled by tabIndicatorColor, tabIndicatorHeight,
 * tabTextColor, tabSelectedTextColor, tabPadding and android:textSize.
 */
public class TabLayout extends HorizontalScrollView {

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final ColorStateList textColors;
    private final float textSize;
    private final int tabPadding;
    private Tab selectedTab;
    /**
     * The indicator lies under tab indicatorPosition, moved indicatorOffset of the way to the next
     * tab while the pager is dragged.
     */
    private int indicatorPosition;
    private float indicatorOffset;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetsTabLayout);
        indicatorPaint.setColor(a.getColor(R.styleable.WidgetsTabLayout_tabIndicatorColor, Color.BLACK));
        indicatorHeight = a.getDimensionPixelSize(R.styleable.WidgetsTabLayout_tabIndicatorHeight, Math.round(2 * density));
        int normal = a.getColor(R.styleable.WidgetsTabLayout_tabTextColor, Color.GRAY);
        int selected = a.getColor(R.styleable.WidgetsTabLayout_tabSelectedTextColor, Color.BLACK);
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{selected, normal});
        textSize = a.getDimension(R.styleable.WidgetsTabLayout_android_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        tabPadding = a.getDimensionPixelSize(R.styleable.WidgetsTabLayout_tabPadding, Math.round(12 * density));
        a.recycle();
    }

    public Tab newTab() {
        final Tab tab = new Tab();
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setTextColor(textColors);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setPadding(tabPadding, 0, tabPadding, 0);
        view.setOnClickListener(v -> selectTab(tab));
        tab.view = view;
        return tab;
    }

    /**
     * Adds the tab at the end; the first tab added is selected.
     */
    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        if (selectedTab == null) {
            selectTab(tab);
        }
    }

    /**
     * Removes every tab without telling the listeners.
     */
    public void removeAllTabs() {
        strip.removeAllViews();
        tabs.clear();
        selectedTab = null;
        indicatorPosition = 0;
        indicatorOffset = 0;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    private void selectTab(Tab tab) {
        if (tab == selectedTab) {
            for (OnTabSelectedListener listener : listeners) {
                listener.onTabReselected(tab);
            }
            return;
        }
        Tab old = selectedTab;
        if (old != null) {
            old.view.setSelected(false);
        }
        selectedTab = tab;
        tab.view.setSelected(true);
        setScrollPosition(tab.position, 0);
        for (OnTabSelectedListener listener : listeners) {
            if (old != null) {
                listener.onTabUnselected(old);
            }
        }
        for (OnTabSelectedListener listener : listeners) {
            listener.onTabSelected(tab);
        }
    }

    /**
     * Puts the indicator offset of the way from tab position to the next and scrolls the row so
     * that this point is in the middle.
     */
    private void setScrollPosition(int position, float offset) {
        indicatorPosition = position;
        indicatorOffset = offset;
        invalidate();
        View tab = strip.getChildAt(position);
        if (tab == null) {
            return;
        }
        View next = strip.getChildAt(position + 1);
        float center = tab.getLeft() + tab.getWidth() / 2f;
        if (next != null) {
            center += offset * (next.getLeft() + next.getWidth() / 2f - center);
        }
        scrollTo(Math.round(strip.getLeft() + center - getWidth() / 2f), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // tabs selected before the first layout had no place yet to scroll to
        setScrollPosition(indicatorPosition, indicatorOffset);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = strip.getChildAt(indicatorPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft() + tab.getPaddingLeft();
        float right = tab.getRight() - tab.getPaddingRight();
        View next = strip.getChildAt(indicatorPosition + 1);
        if (next != null) {
            left += indicatorOffset * (next.getLeft() + next.getPaddingLeft() - left);
            right += indicatorOffset * (next.getRight() - next.getPaddingRight() - right);
        }
        canvas.drawRect(strip.getLeft() + left, getHeight() - indicatorHeight, strip.getLeft() + right, getHeight(), indicatorPaint);
    }

    public static final class Tab {

        private TextView view;
        private int position = -1;

        /**
         * The index of the tab in its TabLayout, -1 before it is added.
         */
        public int getPosition() {
            return position;
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }
    }

    public interface OnTabSelectedListener {

        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /**
     * Moves the indicator along while the pager is dragged and selects the tab of the page the
     * pager settles on.
     */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private final TabLayout tabLayout;
        private boolean dragged;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // a page change made by a tap has already moved the indicator; only drags move it here
            if (dragged) {
                tabLayout.setScrollPosition(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position < tabLayout.tabs.size()) {
                Tab tab = tabLayout.tabs.get(position);
                if (tab != tabLayout.selectedTab) {
                    tabLayout.selectTab(tab);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                dragged = true;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                dragged = false;
            }
        }
    }

    /**
     * Shows the page of the selected tab.
     */
    public static class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {

        private final ViewPager viewPager;

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    }
}
