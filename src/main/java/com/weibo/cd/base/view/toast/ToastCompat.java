/*
 * Shows toast-styled views one at a time in a window added through the WindowManager, as the
 * alternative to the system Toast. Callers set the view, then the position and duration, then call
 * enqueue. A handler, a blocking queue and a running counter are static and shared by every
 * instance. enqueue starts a chain when nothing is running, and showNext takes one toast, posts
 * its show and hide, and schedules itself again until the queue is empty. When adding the window
 * throws, show falls back to a PopupWindow on the top activity, and hide tells the two cases apart
 * by the view's tag.
 */
package com.weibo.cd.base.view.toast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Toast for view.
 */
class ToastCompat {

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first
     * initializes this class, and every show, hide and showNext runs there.
     */
    private static Handler handler = new Handler();

    private static final Runnable showNextRunnable = () -> showNext();

    /**
     * Pending toasts in FIFO order; offer and poll here return at once rather than blocking.
     */
    private static BlockingQueue<ToastCompat> toastQueue = new LinkedBlockingQueue<>();

    /**
     * 1 while a showNext chain is scheduled and 0 when idle; enqueue reads it to decide whether to
     * start a chain.
     */
    private static AtomicInteger runningCount = new AtomicInteger(0);

    private View view;

    private WindowManager windowManager;

    private WindowManager.LayoutParams params;

    private long duration;

    /**
     * Set only when show falls back to a popup; hide dismisses it and clears it.
     */
    private PopupWindow popupWindow;

    /**
     * Kept as fields so the same Runnable instances are posted for this toast each time.
     */
    private final Runnable showRunnable = () -> show();
    private final Runnable hideRunnable = () -> hide();


    /**
     * The defaults place the window at bottom centre, size it to its content, and keep it from
     * taking focus or touches; setPosition later replaces the gravity and offsets.
     */
    ToastCompat(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    }



    /**
     * Requires setView first, because the layout direction comes from the view's context. Relative
     * gravity such as START is turned into LEFT or RIGHT, and an axis set to FILL also gets weight
     * 1.
     */
    ToastCompat setPosition(int gravity, int xOffset, int yOffset) {
        int absGravity = Gravity.getAbsoluteGravity(gravity, view.getContext().getResources()
            .getConfiguration().getLayoutDirection());
        params.gravity = absGravity;
        if ((absGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            params.horizontalWeight = 1.0f;
        }
        if ((absGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            params.verticalWeight = 1.0f;
        }
        params.y = yOffset;
        params.x = xOffset;
        return this;
    }


    /**
     * Maps Toast constants to milliseconds: 0 (LENGTH_SHORT) or any negative gives 2000,
     * LENGTH_LONG (1) gives 3500, and other values are taken as milliseconds, so 5000 shows for 5
     * s.
     */
    ToastCompat setDuration(long duration) {
        if (duration <= 0) {
            this.duration = 2000;
        } else if (duration == Toast.LENGTH_LONG) {
            this.duration = 3500;
        } else {
            this.duration = duration;
        }
        return this;
    }

    ToastCompat setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * Runs one step of the show chain. It shows the next toast now, hides it after its duration,
     * and polls again 200 ms after that hide. An empty queue ends the
     * chain by setting the count back to 0.
     */
    private static void showNext() {
        ToastCompat next = toastQueue.poll();
        if (next == null) {
            runningCount.decrementAndGet();
        } else {
            handler.post(next.showRunnable);
            handler.postDelayed(next.hideRunnable, next.duration);
            // Example: with duration 3500 the toast shows at t, hides at t+3500, and the queue is
            // polled again at t+3700, which leaves a 200 ms gap between toasts.
            handler.postDelayed(showNextRunnable, next.duration + 200);
        }
    }

    private void show() {
        if (view != null) {
            try {
                // Removing first lets a view that is still attached be added again instead of
                // failing.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
                windowManager.addView(view, params);
            } catch (Exception e) {
                // Fall back to a popup window on the top activity
                BaseActivity activity = BaseApplication.instance.getTopActivity();
                if (activity != null) {
                    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The popup is shown only on a resumed, non-finishing activity. The tag is set
                    // either way, so hide still takes the popup branch.
                    if (activity.isResumed() && !activity.isFinishing()) {
                        popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), params.gravity, params.x, params.y);
                    }
                    view.setTag(popupWindow);
                }
            }
        }
    }

    private void hide() {
        if (view != null) {
            // The tag is set only on the popup path, so it shows which way the view was displayed.
            if (view.getTag() != null && view.getTag() instanceof PopupWindow) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            } else {
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
            }
            // Clearing the view makes each instance show once; any later show or hide does
            // nothing.
            view = null;
        }
    }

    void enqueue() {
        toastQueue.offer(this);
        // Only an enqueue into an idle chain posts showNext; later ones just wait in the queue.
        if (runningCount.get() == 0) {
            runningCount.incrementAndGet();
            handler.post(showNextRunnable);
        }
    }

}
