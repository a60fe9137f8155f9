// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.touch.OnTouchGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's view: the render view at the bottom, the group's cover views above it in level
 * order, and the gestures made on it passed to the receivers that listen for touches.
 */
public class SuperContainer extends FrameLayout {
    private final FrameLayout renderContainer;
    private final FrameLayout coverContainer;
    private final GestureDetector detector;
    private ReceiverGroup group;

    public SuperContainer(Context context) {
        super(context);
        renderContainer = new FrameLayout(context);
        coverContainer = new FrameLayout(context);
        addView(renderContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(coverContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                eachTouch(l -> l.onDown(e));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                eachTouch(l -> l.onSingleTapUp(e));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                eachTouch(l -> l.onDoubleTap(e));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                eachTouch(l -> l.onScroll(e1, e2, dx, dy));
                return true;
            }
        });
    }

    private interface TouchCall {
        void call(OnTouchGestureListener l);
    }

    private void eachTouch(TouchCall call) {
        if (group != null) {
            group.forEach(r -> {
                if (r instanceof OnTouchGestureListener) call.call((OnTouchGestureListener) r);
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            eachTouch(OnTouchGestureListener::onEndGesture);
        }
        return true;
    }

    public void setRenderView(View view) {
        renderContainer.removeAllViews();
        renderContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Shows the covers of the group (none for null); views already in place stay attached. */
    public void setReceiverGroup(ReceiverGroup group) {
        this.group = group;
        List<BaseCover> covers = new ArrayList<>();
        if (group != null) {
            group.forEach(r -> {
                if (r instanceof BaseCover) covers.add((BaseCover) r);
            });
        }
        covers.sort((a, b) -> Integer.compare(a.getCoverLevel(), b.getCoverLevel()));
        List<View> views = new ArrayList<>();
        for (BaseCover c : covers) views.add(c.getView());
        for (int i = coverContainer.getChildCount() - 1; i >= 0; i--) {
            if (!views.contains(coverContainer.getChildAt(i))) coverContainer.removeViewAt(i);
        }
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (coverContainer.getChildAt(i) == v) continue;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            coverContainer.addView(v, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
