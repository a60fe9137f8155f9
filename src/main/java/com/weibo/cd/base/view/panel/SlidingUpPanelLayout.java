/*
 * Drags a panel by its translationY only, never by relayout. The intercept step decides from the
 * moves of a gesture whether it drags the panel; onTouchEvent then follows the finger and, on
 * release, animates to collapsed or expanded. State changes pass through changeState, which drops
 * repeats, while slide offsets reach listeners on every drag and animation frame.
 */
package com.weibo.cd.base.view.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout whose last child is a panel at the bottom that can be dragged down out of sight:
 * EXPANDED shows it, COLLAPSED has it slid below the bottom edge. A downward drag on the panel
 * moves it when the touched content cannot scroll up any more; let go past a third of its height
 * (or flung down) it collapses, otherwise it springs back.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    /**
     * DRAGGING is set by the first move of a drag and kept until the release animation ends.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface PanelSlideListener {

        /**
         * slideOffset is 1 with the panel expanded and 0 with it collapsed.
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PanelState panelState = PanelState.EXPANDED;
    private boolean showInput;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Four times the platform's minimum fling speed, in pixels per second, so only a clear
        // downward flick collapses a panel held above the third.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Puts the panel at once where the state says.
     */
    public void setPanelState(PanelState state) {
        View panel = getPanel();
        if (panel != null) {
            // A running release animation is stopped first; ViewPropertyAnimator skips end actions
            // on cancel, so it cannot change the state afterwards.
            panel.animate().cancel();
            // a panel not laid out yet has no height; it is placed again in onLayout
            panel.setTranslationY(state == PanelState.COLLAPSED ? panel.getHeight() : 0);
        }
        changeState(state);
    }

    /**
     * While the input for a comment is showing, the panel is not dragged.
     */
    public void setIsShowInput(boolean show) {
        showInput = show;
    }

    private View getPanel() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void changeState(PanelState state) {
        if (state == panelState) {
            return;
        }
        PanelState previous = panelState;
        panelState = state;
        // A copy is iterated so that a listener can add or remove listeners during the callback.
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelStateChanged(getPanel(), previous, state);
        }
    }

    private void slideTo(float translation) {
        View panel = getPanel();
        panel.setTranslationY(translation);
        // Translation 200 on a 600 px panel gives 1 - 200/600 = 0.67; a panel without height
        // reports 1.
        float offset = panel.getHeight() == 0 ? 1 : 1 - translation / panel.getHeight();
        for (PanelSlideListener listener : listeners) {
            listener.onPanelSlide(panel, offset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        // A panel collapsed before it had a height was given translation 0; each layout moves a
        // collapsed panel down by its current height.
        if (panel != null && panelState == PanelState.COLLAPSED) {
            panel.setTranslationY(panel.getHeight());
        }
    }

    /**
     * True when a view under (x, y) inside view can still scroll its content down.
     */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, and only a visible child containing the point
            // is searched.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // The point is turned into the child's coordinates: the group's scroll is added,
                // the child's position and translation are taken away.
                float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                        && cx < child.getWidth() && cy < child.getHeight() && canScrollUp(child, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View panel = getPanel();
        if (panel == null || showInput || panelState == PanelState.COLLAPSED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                float px = downX - panel.getLeft();
                // The translation is subtracted so that the hit test uses where the panel is
                // drawn, not where it is laid out.
                float py = downY - panel.getTop() - panel.getTranslationY();
                boolean onPanel = px >= 0 && py >= 0 && px < panel.getWidth() && py < panel.getHeight();
                // A drag starts only for a downward move beyond the touch slop, more vertical than
                // horizontal, that began on the panel where no view under the finger is away from
                // its top.
                if (onPanel && dy > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)
                        && !canScrollUp(panel, px, py)) {
                    dragging = true;
                    // Without this reset the panel would jump down by the slop on the first drag
                    // frame.
                    downY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        View panel = getPanel();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                changeState(PanelState.DRAGGING);
                // Clamped at 0 so the panel cannot be pulled above its expanded place.
                slideTo(Math.max(0, event.getY() - downY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // On a 600 px panel, letting go at 250 collapses it, since 250 > 200; at 150 it
                // collapses only if flung downward faster than minFlingVelocity.
                boolean collapse = panel.getTranslationY() > panel.getHeight() / 3f
                        || velocityTracker.getYVelocity() > minFlingVelocity;
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                final PanelState target = collapse ? PanelState.COLLAPSED : PanelState.EXPANDED;
                // Each frame reports the offset through slideTo; the state changes only in the end
                // action, so the state set during the drag holds while the panel settles.
                panel.animate().translationY(collapse ? panel.getHeight() : 0)
                        .setUpdateListener(animation -> slideTo(panel.getTranslationY()))
                        .withEndAction(() -> changeState(target));
                break;
            default:
                break;
        }
        return true;
    }
}
