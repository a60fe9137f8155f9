/*
 * A dialog built on one frame layout: a title, a content container, and up to two text buttons
 * with dividers between them. Every setContentView overload puts the view into the container and
 * replaces whatever was there, so the frame stays. show() hides the title, the buttons and their
 * dividers when their text is empty, picks button backgrounds, and sets the window to 75% of the
 * screen width. A button click calls its own listener, or defaultListener when none was given,
 * with which set to 0 for left and 1 for right.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.DrawableUtil;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.ScreenUtil;
import com.weibo.cd.base.util.UIHelper;

public class BaseDialog extends Dialog {

    /**
     * Protected so that builders and subclasses can fill it directly, as SimpleAlertDialog.Builder
     * does.
     */
    protected FrameLayout container;
    private TextView titleView;
    private View titleDivider;
    private View contentDivider;
    private View buttonDivider;
    private TextView leftButton;
    private TextView rightButton;

    /**
     * Used by a button that was given a null listener. It dismisses the dialog, and a subclass can
     * replace it.
     */
    protected DialogInterface.OnClickListener defaultListener = (dialog, which) -> dismissDialog(dialog, which);

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public BaseDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        View contentView = UIHelper.inflate(context, R.layout.dialog_base);
        titleView = contentView.findViewById(R.id.dialog_title);
        titleDivider = contentView.findViewById(R.id.dialog_title_divider);
        container = contentView.findViewById(R.id.dialog_container);
        contentDivider = contentView.findViewById(R.id.dialog_content_divider);
        leftButton = contentView.findViewById(R.id.dialog_left_button);
        rightButton = contentView.findViewById(R.id.dialog_right_button);
        buttonDivider = contentView.findViewById(R.id.dialog_button_divider);
        // The superclass method installs the frame itself, because the overrides below would route
        // it into the container.
        super.setContentView(contentView);
    }


    @Override
    public void setContentView(int layoutResID) {
        // The container is passed as parent only for layout params. The view is not attached here;
        // setContent adds it.
        setContent(UIHelper.inflate(getContext(), layoutResID, container, false));
    }

    @Override
    public void setContentView(@NonNull View view) {
        setContent(view);
    }

    @Override
    public void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
        setContentWithParams(view, params);
    }

    private void setContent(View view) {
        // Content fills the width and wraps its height unless params are passed.
        setContentWithParams(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setContentWithParams(View view, ViewGroup.LayoutParams params) {
        // Only one content view is kept at a time.
        container.removeAllViews();
        container.addView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // An empty or null title hides the title and its divider at the next show.
        titleView.setText(title);
    }

    @Override
    public void show() {
        Context context = getContext();
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // A finishing or destroyed activity skips the show. Anything thrown by this check
                // is logged, and the show goes on.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        // Visibility is worked out only here, so text changed after show is not reflected until
        // the next show.
        updateTitleVisibility();
        updateButtonVisibility();
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, a 1080 px wide screen gives an 810 px window.
            params.width = (int) (ScreenUtil.getScreenWidth() * 0.75f);
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Only Errors are caught and logged; exceptions still propagate.
            super.dismiss();
        } catch (Error e) {
            Logger.error(e);
        }
    }

    public boolean showGlobally() {
        // Returns DialogUtil.show's result: false when showing threw.
        return DialogUtil.show(this);
    }

    private void updateTitleVisibility() {
        if (!TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
        }
    }

    private void updateButtonVisibility() {
        if (TextUtils.isEmpty(leftButton.getText())) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(rightButton.getText())) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }

        boolean hasLeft = (leftButton.getVisibility() == View.VISIBLE);
        boolean hasRight = (rightButton.getVisibility() == View.VISIBLE);
        // The content divider appears with at least one button. The divider between buttons
        // appears only when both are visible.
        contentDivider.setVisibility(hasLeft || hasRight ? View.VISIBLE : View.GONE);
        buttonDivider.setVisibility(hasLeft && hasRight ? View.VISIBLE : View.GONE);
        // the second argument selects the rounded corners of the button background
        if (hasLeft && hasRight) {
            leftButton.setBackground(DrawableUtil.createButtonDrawable(getContext(), 16, 10));
            rightButton.setBackground(DrawableUtil.createButtonDrawable(getContext(), 4096, 10));
        } else if (hasLeft) {
            leftButton.setBackground(DrawableUtil.createButtonDrawable(getContext(), 4112, 10));
        } else {
            rightButton.setBackground(DrawableUtil.createButtonDrawable(getContext(), 4112, 10));
        }
    }

    public void setLeftButton(int textId, DialogInterface.OnClickListener listener) {
        setLeftButton(getContext().getString(textId), listener);
    }

    public void setLeftButton(CharSequence title, DialogInterface.OnClickListener listener) {
        leftButton.setText(title);
        // Each call replaces the earlier text and click handler.
        leftButton.setOnClickListener(v -> onLeftClicked(listener, v));
    }

    private void onLeftClicked(DialogInterface.OnClickListener listener, View v) {
        // The which values 0 and 1 are not the DialogInterface.BUTTON_* constants, which are
        // negative.
        if (listener != null)
            listener.onClick(this, 0);
        else
            defaultListener.onClick(this, 0);
    }

    public void setRightButton(int textId, DialogInterface.OnClickListener listener) {
        setRightButton(getContext().getString(textId), listener);
    }

    public void setRightButton(CharSequence title, DialogInterface.OnClickListener listener) {
        rightButton.setText(title);
        rightButton.setOnClickListener(v -> onRightClicked(listener, v));
    }

    private void onRightClicked(DialogInterface.OnClickListener listener, View v) {
        if (listener != null)
            listener.onClick(this, 1);
        else
            defaultListener.onClick(this, 1);
    }

    /**
     * Exposes the view so callers can restyle it; its visibility is still reset at show.
     */
    public TextView getRightButton() {
        return rightButton;
    }
}
