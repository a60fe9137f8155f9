/*
 * An ImageView that paints an optional extra icon, centred at its intrinsic size, over its normal
 * image. It also keeps the image drawable's visible flag matched to this view's visibility. The
 * flag is resynced on attach, on detach, at the start and end of a temporary detach, and on every
 * visibility change. Visibility changes are also passed on to an optional listener. The icon comes
 * from the iivIcon attribute when the view is inflated with attributes, or from setIcon.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.weibo.cd.base.R;

public class IconImageView extends AppCompatImageView {
    private Drawable mIcon;
    private OnVisibilityChangeListener mVisibilityChangeListener;

    /**
     * This constructor skips init, so the icon stays null until setIcon is called.
     */
    public IconImageView(Context context) {
        super(context);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconImageView);
        mIcon = ta.getDrawable(R.styleable.IconImageView_iivIcon);
        ta.recycle();
    }

    /**
     * This setter only stores the drawable and triggers no redraw, so the new icon appears at the
     * next onDraw.
     */
    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    public void setIcon(@DrawableRes int icon) {
        mIcon = getResources().getDrawable(icon);
    }

    /**
     * This overloads rather than overrides View.setBackground(Drawable). It resolves the colour
     * resource to a colour int and passes it to setBackgroundColor.
     */
    public void setBackground(@ColorRes int colorRes) {
        setBackgroundColor(getContext().getResources().getColor(colorRes));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the image first, so the icon is painted on top of it.
        super.onDraw(canvas);
        if (mIcon != null) {
            // Example: in a 100x80 view, a 24x24 icon gets the bounds (38, 28, 62, 52). Halving
            // uses integer division, so a 25 px wide icon ends up drawn 24 px wide.
            mIcon.setBounds(getWidth() / 2 - mIcon.getIntrinsicWidth() / 2,
                    getHeight() / 2 - mIcon.getIntrinsicHeight() / 2,
                    getWidth() / 2 + mIcon.getIntrinsicWidth() / 2,
                    getHeight() / 2 + mIcon.getIntrinsicHeight() / 2);
            mIcon.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        maybeOverrideVisibilityHandling();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        maybeOverrideVisibilityHandling();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        maybeOverrideVisibilityHandling();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        maybeOverrideVisibilityHandling();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView can be an ancestor as well as this view. The resync still reads only this
        // view's own visibility.
        maybeOverrideVisibilityHandling();
        if (mVisibilityChangeListener != null) {
            mVisibilityChangeListener.onVisibilityChanged(changedView, visibility);
        }
    }

    private void maybeOverrideVisibilityHandling() {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable is visible only when this view is VISIBLE. Passing false as the second
            // argument means an animated drawable is not restarted.
            drawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
    }

    public void setVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.mVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(@NonNull View changedView, int visibility);
    }
}
