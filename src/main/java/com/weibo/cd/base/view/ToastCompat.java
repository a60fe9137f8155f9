/*
 * Shows custom views as toast-style windows, one at a time, from a static first-in-first-out
 * queue. show() enqueues the instance and starts showNext on a static handler when no chain is
 * running. showNext takes one toast, posts its show, posts its hide after its duration, and posts
 * itself again 200 ms later. When the queue is empty, showNext returns the counter to zero, which
 * ends the chain. Each toast is added to the WindowManager as a TYPE_TOAST window. If that throws,
 * it falls back to a PopupWindow over the active activity, tagging the view so that hiding takes
 * the matching path.
 */
package com.weibo.cd.base.view;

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

public class ToastCompat {

    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class, so
     * that thread must have a Looper.
     */
    private static Handler handler = new Handler();
    private static final Runnable nextToastRunnable = () -> showNext();
    private final Runnable showViewRunnable = () -> showView();
    private final Runnable hideViewRunnable = () -> hideView();
    private static BlockingQueue<ToastCompat> toastQueue = new LinkedBlockingQueue<>();
    /**
     * This counter marks whether the showNext chain is running. show() raises it from 0, and
     * showNext lowers it when it finds the queue empty.
     */
    protected static AtomicInteger showingCount = new AtomicInteger(0);
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;
    private long duration = 2000L;
    private PopupWindow popupWindow;
    private Context context;

    public ToastCompat(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.setTitle("Toast");
        // 保持屏幕常亮，不获取焦点，不接收触摸
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // 默认居中下面
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
    }

    public ToastCompat setGravityAndOffset(int gravity, int xOffset, int yOffset) {
        // getAbsoluteGravity turns START and END into LEFT and RIGHT using the view's layout
        // direction. setView must therefore be called before this method.
        int frameGravity = Gravity.getAbsoluteGravity(gravity,
                view.getContext().getResources().getConfiguration().getLayoutDirection());
        layoutParams.gravity = frameGravity;
        if ((frameGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((frameGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        layoutParams.y = yOffset;
        layoutParams.x = xOffset;
        return this;
    }

    public ToastCompat setDuration(long duration) {
        if (duration <= 0) {
            // Zero or negative gives 2000 ms, and the LENGTH_LONG constant (1) gives 3500 ms;
            // every other value is taken as milliseconds. If never set, duration stays at the
            // 2000 ms default.
            this.duration = 2000L;
        } else if (duration == Toast.LENGTH_LONG) {
            this.duration = 3500L;
        } else {
            this.duration = duration;
        }
        return this;
    }

    public ToastCompat setView(View view) {
        this.view = view;
        return this;
    }

    private static void showNext() {
        // poll does not block and returns null on an empty queue, which is how the chain learns to
        // stop.
        ToastCompat toast = toastQueue.poll();
        if (toast == null) {
            showingCount.decrementAndGet();
        } else {
            // Example: with toast A of 2000 ms and toast B of 3500 ms queued, A shows at 0 and
            // hides at 2000. B shows at 2200 and hides at 5700. At 5900 showNext finds the queue
            // empty.
            handler.post(toast.showViewRunnable);
            handler.postDelayed(toast.hideViewRunnable, toast.duration);
            // The next toast starts 200 ms after this one's duration ends, so toasts show one
            // after another.
            handler.postDelayed(nextToastRunnable, toast.duration + 200);
        }
    }

    private void showView() {
        if (view != null) {
            try {
            // A view that still has a parent is removed first so it can be added again with these
            // layout params.
            if (view.getParent() != null) {
                windowManager.removeView(view);
            }
            windowManager.addView(view, layoutParams);
            } catch (Exception e) {
                // Any failure while adding the window leads here. The popup is shown only while
                // the activity is active and not finishing, but the tag is set either way.
                BaseActivity tAct = BaseApplication.gContext.getActiveActivity();
                if (tAct != null) {
                    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (tAct.isActive() && !tAct.isFinishing()) {
                        popupWindow.showAtLocation(tAct.findViewById(android.R.id.content), layoutParams.gravity, layoutParams.x, layoutParams.y);
                    }
                    // The PopupWindow tag tells hideView to dismiss the popup instead of removing
                    // a window.
                    view.setTag(popupWindow);
                }
            }
        }
    }

    private void hideView() {
        if (view != null) {
            if (view.getTag() != null && view.getTag() instanceof PopupWindow) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            } else if (view.getParent() != null) {
                windowManager.removeView(view);
            }
            // Clearing the view makes each instance show once; a later show displays nothing
            // unless setView is called again.
            view = null;
        }
    }

    public void show() {
        toastQueue.offer(this);
        // If a chain is already running, the toast just waits in the queue for its turn.
        if (showingCount.get() == 0) {
            showingCount.incrementAndGet();
            handler.post(nextToastRunnable);
        }
    }
}
