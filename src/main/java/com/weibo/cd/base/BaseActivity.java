/*
 * Base activity that can wrap each content view with a title bar, passes its lifecycle callbacks
 * on to registered segments and listeners, and manages a single loading dialog. setContentView
 * sends the view through wrapWithTitleBar. That method asks createTitleBar for a bar, usually
 * built with TitleBarBuilder, and stacks the content, the bar and an optional shadow in a
 * RelativeLayout. Each instance registers with BaseApplication in onCreate and unregisters in
 * onDestroy, so the application can track open activities. The destroyed and resumed flags follow
 * the lifecycle, and showLoading checks them through isAvailable.
 */
package com.weibo.cd.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.weibo.cd.base.segment.BaseSegment;
import com.weibo.cd.base.util.InputMethodUtil;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.UIHelper;
import com.weibo.cd.base.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds the views inflated from the toolbar layout; wrapWithTitleBar reads overlay and
     * withStatusBar to size and place the bar.
     */
    public class TitleBar {
        public View rootView,
                shadowView;
        public TextView titleView;
        public ImageView navigationView,
                backgroundView;
        public LinearLayout menuLayout;
        private boolean overlay = false,
                withStatusBar = false;

        TitleBar(Context context) {
            rootView = UIHelper.inflate(context, R.layout.vw_toolbar);
            backgroundView = rootView.findViewById(R.id.toolbar_bg);
            navigationView = rootView.findViewById(R.id.toolbar_navigation);
            menuLayout = rootView.findViewById(R.id.toolbar_menu_layout);
            titleView = rootView.findViewById(R.id.toolbar_text);
            // The navigation button calls the activity's onBackPressed, so overriding that method
            // also changes what this button does.
            navigationView.setOnClickListener(view -> onNavigationClick(view));
        }

        private void onNavigationClick(View view) {
            onBackPressed();
        }

        private void addShadow(Context context) {
            shadowView = UIHelper.inflate(context, R.layout.vw_toolbar_shadow);
        }
    }

    /**
     * Collects options and applies them only in build; each setter returns the builder so calls
     * can be chained.
     */
    public class TitleBarBuilder {
        private boolean overlay = false,
                withStatusBar = false,
                shadow = false;

        public TitleBarBuilder() {
        }

        public TitleBarBuilder setOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public TitleBarBuilder setWithStatusBar(boolean withStatusBar) {
            this.withStatusBar = withStatusBar;
            return this;
        }

        public TitleBarBuilder setShadow(boolean shadow) {
            this.shadow = shadow;
            return this;
        }

        public TitleBar build(Context context) {
            TitleBar toolbar = new TitleBar(context);
            toolbar.overlay = overlay;
            toolbar.withStatusBar = withStatusBar;
            // The shadow is inflated before the overlay check so that an overlay bar hides its
            // shadow along with its background.
            if (shadow) {
                toolbar.addShadow(context);
            }
            if (overlay) {
                // An overlay bar starts fully transparent, showing the content laid out beneath
                // it.
                toolbar.backgroundView.setAlpha(0f);
                if (toolbar.shadowView != null) {
                    toolbar.shadowView.setAlpha(0f);
                }
            }
            return toolbar;
        }
    }

    /**
     * Null when createTitleBar returned null; setTitle and addToolbarMenuImage then do nothing.
     */
    protected TitleBar titleBar;
    /**
     * Segments receive the activity's lifecycle and result callbacks in the order they were added.
     */
    protected List<BaseSegment> segments = new ArrayList();
    private LoadingDialog loadingDialog;
    private DispatchTouchListener touchListener;
    /**
     * The copy-on-write set ignores duplicate registrations and lets a listener remove itself
     * while being notified without a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<LifecycleListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private boolean destroyed = false,
            resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.instance.addActivity(this);
        destroyed = false;
    }

    /**
     * Final so that every layout goes through wrapWithTitleBar; subclasses change the bar through
     * createTitleBar instead.
     */
    @Override
    public final void setContentView(@LayoutRes int layoutResID) {
        wrapWithTitleBar(UIHelper.inflate(this, layoutResID));
    }

    @Override
    public final void setContentView(View view) {
        wrapWithTitleBar(view);
    }

    /**
     * Returning null keeps the plain content view; return a TitleBar to get a bar.
     */
    protected TitleBar createTitleBar() {
        return null;
    }

    /**
     * createTitleBar runs again on each setContentView call and replaces the previous titleBar.
     */
    private void wrapWithTitleBar(View child) {
        titleBar = createTitleBar();
        if (titleBar == null) {
            super.setContentView(child);
        } else {
            int toolbarHeight = titleBar.withStatusBar ? (int) getResources().getDimension(R.dimen.toolbar_with_status_height) : (int) getResources().getDimension(R.dimen.toolbar_height);
            RelativeLayout rootView = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Example: with a toolbar height of 56 px, a normal bar pushes the content down by 56
            // px. An overlay bar leaves the margin at 0, so the content starts under the bar.
            if (!titleBar.overlay) {
                params.topMargin = toolbarHeight;
            }
            // Content is added first so that the bar, added after it, draws on top where they
            // overlap.
            rootView.addView(child, params);
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rootView.addView(titleBar.rootView, params);
            if (titleBar.shadowView != null) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The shadow sits directly under the bar, at the same top offset the content uses.
                params.topMargin = toolbarHeight;
                rootView.addView(titleBar.shadowView, params);
            }
            super.setContentView(rootView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        for (BaseSegment segment : segments) {
            segment.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (BaseSegment segment : segments) {
            segment.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        for (BaseSegment segment : segments) {
            segment.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (BaseSegment segment : segments) {
            segment.onStop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.dispatchTouchEvent(ev);
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable t) {
            Logger.error(t);
        }
        return false;
    }

    public void setDispatchTouchListener(DispatchTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodUtil.hideKeyboard(this);
        BaseApplication.instance.removeActivity(this);
        // Set before dismissLoading so that isAvailable returns false and no later showLoading
        // call can reopen a dialog.
        destroyed = true;
        dismissLoading();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onActivityDestroyed();
        }
        for (BaseSegment segment : segments) {
            segment.onDestroy();
        }
    }

    public boolean isDestroyedCompat() {
        try {
            // Combines the local flag set in onDestroy with the platform check.
            return destroyed || super.isDestroyed();
        } catch (Error e) {
            // isDestroyed() may be unavailable on the running platform
            Logger.error(e);
            return destroyed;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Listeners are notified before segments, and both before the superclass implementation
        // runs.
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        for (BaseSegment segment : segments) {
            segment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Calls finish() without the superclass, so default back handling such as popping a
        // fragment back stack never runs here.
        finish();
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public void addSegment(@NonNull BaseSegment<?> segment) {
        segments.add(segment);
    }

    public void showLoading(@StringRes int stringId) {
        showLoading(getString(stringId));
    }

    public void showLoading(@StringRes int stringId, boolean cancelable) {
        showLoading(getString(stringId), cancelable);
    }

    public void showLoading(String tip) {
        showLoading(tip, false);
    }

    /**
     * Reuses one dialog per activity: repeated calls update the tip and cancelability of the
     * dialog already showing instead of opening another.
     */
    public void showLoading(String tip, boolean cancelable) {
        if (!isAvailable()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            // Cancelling by touching outside is disabled once, at creation; the cancelable
            // argument still controls back-key cancelling on every call.
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setTip(tip);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        // Dropping the reference makes the next showLoading build a fresh dialog.
        loadingDialog = null;
    }

    public boolean isAvailable() {
        return !isDestroyedCompat() && !isFinishing();
    }

    public void addLifecycleListener(@NonNull LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(@NonNull LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public final void setTitle(@StringRes int stringId) {
        setTitle(getString(stringId));
    }

    @Override
    public final void setTitle(CharSequence context) {
        // Without a title bar the title is ignored; the window title is not set either, because
        // super is not called.
        if (titleBar != null) {
            titleBar.titleView.setText(context);
        }
    }

    protected ImageView addToolbarMenuImage(@DrawableRes int drawableId) {
        if (titleBar != null) {
            // Inflated against menuLayout to get its layout params but attached by hand, so icons
            // appear in call order; returns null when there is no title bar.
            ImageView navigation = (ImageView) UIHelper.inflate(this, R.layout.vw_toolbar_menu_image, titleBar.menuLayout, false);
            navigation.setImageResource(drawableId);
            titleBar.menuLayout.addView(navigation);
            return navigation;
        }
        return null;
    }

    /**
     * Defaults to an empty name; subclasses may override it.
     */
    public String getPageName() {
        return "";
    }

}
