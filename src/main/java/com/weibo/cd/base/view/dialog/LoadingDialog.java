/*
 * A loading dialog with a Lottie animation and an optional tip line. An outside touch does not
 * close it. The animation plays after each show and pauses before each dismiss.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.UIHelper;

public class LoadingDialog extends Dialog {
    private View contentView;
    private LottieAnimationView loadingView;
    private TextView tipView;

    public LoadingDialog(Context context) {
        this(context, R.style.Dialog_Loading);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The view is inflated in the constructor, so setTip works before the first show.
        contentView = UIHelper.inflate(context, R.layout.dialog_loading);
        loadingView = contentView.findViewById(R.id.loading);
        tipView = contentView.findViewById(R.id.loading_tip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        setCanceledOnTouchOutside(false);
    }

    public void setTip(String tip) {
        // A null or empty tip clears the text and hides the tip line.
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setText(null);
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window shrinks to the size of the content.
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        loadingView.playAnimation();
    }

    @Override
    public void dismiss() {
        // The animation is paused before the window is removed.
        loadingView.pauseAnimation();
        super.dismiss();
    }
}
