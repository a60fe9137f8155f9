/*
 * This abstract dialog pins itself to the bottom of the screen at full screen width, and
 * subclasses supply its body through createContentView. show() lays out the window and then slides
 * the content up while fading it in. Every dismiss goes through dismissAnimated, which plays the
 * reverse slide and fade. Only when that exit animation ends does it remove the window and notify
 * an optional listener. The animating flag keeps a second dismiss from restarting the exit
 * animation while one is running.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.ScreenUtil;

public abstract class BaseBottomDialog extends Dialog
{
    /**
     * Duration in milliseconds, shared by the show and dismiss animations.
     */
    protected int animDuration = 200;
    /**
     * Set when the exit animation starts and cleared when it ends.
     */
    protected boolean animating = false;
    protected View contentView;

    public BaseBottomDialog(Context context) {
        super(context, R.style.Dialog_BottomSheet_NoAnimation);
        // This runs inside the base constructor, before the subclass constructor body, so subclass
        // fields assigned there are not yet set.
        contentView = createContentView(context);
    }

    protected abstract View createContentView(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the first show, attaching the view built in the constructor.
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // If the owning activity is finishing, nothing is shown and no animation runs.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing())
                return;
        }
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window spans the screen width, wraps its height and sits at bottom center.
            params.width = ScreenUtil.getScreenWidth();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
        }
        playShowAnimation();
    }

    @Override
    public void dismiss() {
        // A plain dismiss is always animated, and the window goes away only after the animation
        // ends.
        dismissAnimated(null);
    }

    /**
     * The listener runs after the window has been removed, and the call is ignored while an exit
     * animation is running.
     */
    public void dismissAnimated(final OnAnimateDismiss dismissListener) {
        if (animating)
            return;
        playDismissAnimation(dismissListener);
    }

    private void playShowAnimation() {
        // Without a content view there is nothing to animate.
        if(contentView == null)
            return;
        // Y moves from one full height of the view below its place (1f of self) up to its resting
        // position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        // Passing true makes the set share the decelerate interpolator set below.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(animDuration);
        // The final state is kept, so after dismissal starts the view stays hidden below until the
        // window is removed.
        animationSet.setFillAfter(true);

        contentView.startAnimation(animationSet);
    }

    public interface OnAnimateDismiss {
        void onAnimateDismiss();
    }

    private void playDismissAnimation(final OnAnimateDismiss dismissListener) {
        // With a null content view this returns before any dismissal, so createContentView must
        // return a view for dismiss to close the dialog.
        if(contentView == null)
            return;
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(animDuration);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // Posting moves the real dismissal out of the animation callback and onto the
                // view's message queue.
                contentView.post(() -> dismissAfterAnimation(dismissListener));
            }

            private void dismissAfterAnimation(OnAnimateDismiss dismissListener){
                try {
                    // The superclass dismiss is called, because this class's dismiss would start
                    // the animation again.
                    BaseBottomDialog.super.dismiss();
                    // If dismissal throws, the exception is swallowed and the listener is not
                    // called.
                    if(dismissListener != null)
                        dismissListener.onAnimateDismiss();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(animationSet);
    }
}
