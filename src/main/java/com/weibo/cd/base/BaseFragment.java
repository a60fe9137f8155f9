/*
 * Base fragment that keeps one root view across view re-creation, runs lazyLoad once per created
 * view as soon as the page is visible, and passes visibility and lifecycle callbacks on to its
 * segments. onCreateView builds or reuses the view, then calls initView and sets a key listener
 * that sends the back key to onBackPressed unless onKeyEvent handles it. onCreateView sets the
 * lazyLoadPending flag, and whichever of setUserVisibleHint or onResume first sees the fragment
 * visible clears it.
 */
package com.weibo.cd.base;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.weibo.cd.base.segment.BaseSegment;
import com.weibo.cd.base.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    protected OnFinishCallback finishCallback;
    protected View rootView;
    /**
     * Set only when the host is a BaseActivity and null otherwise; cleared in onDetach.
     */
    protected BaseActivity activity;
    protected Context context;
    protected List<BaseSegment> segments = new ArrayList();
    private boolean lazyLoadPending,
            viewDestroyed = true;
    private LoadingDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        lazyLoadPending = true;
        viewDestroyed = false;
        // The root view outlives onDestroyView, so a later onCreateView reuses it. It must first
        // be detached from its old parent, because a view can have only one parent.
        if (rootView == null) {
            rootView = createView(inflater, container, savedInstanceState);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // initView runs on every view creation, including reuse, so it must cope with being called
        // again on the same view.
        initView(rootView);
        setupFocusAndKeys();
        return rootView;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState);

    public abstract void initView(View rootView);

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected void lazyLoad() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        for (BaseSegment segment : segments) {
            segment.onHiddenChanged(hidden);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Example: a pager page created offscreen has a false hint, so onResume skips lazyLoad.
        // The later call with true runs it and clears the flag, so it runs only once.
        if (isVisibleToUser && lazyLoadPending) {
            lazyLoadPending = false;
            lazyLoad();
        }
        for (BaseSegment segment : segments) {
            segment.setUserVisibleHint(isVisibleToUser);
        }
    }

    public <T extends View> T findViewById(int id) {
        // Searches the cached root view, so onCreateView must have run first.
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers fragments that are already visible when resumed and get no later hint change.
        if (getUserVisibleHint() && lazyLoadPending) {
            lazyLoadPending = false;
            lazyLoad();
        }
        for (BaseSegment segment : segments) {
            segment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (BaseSegment segment : segments) {
            segment.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoading();
        viewDestroyed = true;
        for (BaseSegment segment : segments) {
            // Segments get onDestroy when the view is destroyed, not when the fragment is.
            segment.onDestroy();
        }
    }

    protected void setupFocusAndKeys() {
        // Taking focus lets the root view's key listener receive key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((view, keyCode, event) -> View_onKey(view, keyCode, event));
    }

    // A released back key goes to onBackPressed() unless onKeyEvent() handled the key
    private boolean View_onKey(View view, int keyCode, KeyEvent event) {
        if (!onKeyEvent(keyCode, event)
                && KeyEvent.KEYCODE_BACK == keyCode
                && KeyEvent.ACTION_UP == event.getAction()) {
            // The result of onBackPressed decides whether the key event counts as consumed.
            return onBackPressed();
        }
        return false;
    }

    public void addSegment(BaseSegment<?> segment) {
        segments.add(segment);
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog = null;
    }

    public String getPageName() {
        return "";
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
        this.finishCallback = callback;
    }

    public interface OnFinishCallback {
        void onFinish();
    }

}
