package com.weibo.cd.base.segment;

import android.content.Intent;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseFragment;

/**
 * A part of a screen that its BaseActivity or BaseFragment feeds with lifecycle callbacks. Every
 * hook is empty, so subclasses override only what they use.
 */
public abstract class BaseSegment<T> {

    protected BaseActivity mActivity;
    protected BaseFragment mFragment;
    protected T mData;

    public BaseSegment() {
    }

    /**
     * A segment of a screen part: its activity, the fragment holding it (null on an activity) and
     * the data it shows.
     */
    public BaseSegment(BaseActivity activity, BaseFragment fragment, T data) {
        mActivity = activity;
        mFragment = fragment;
        mData = data;
    }

    public T getData() {
        return mData;
    }

    /**
     * The page id of the fragment holding the segment, else of its activity.
     */
    public String getPageId() {
        if (mFragment != null) {
            return mFragment.getPageName();
        }
        return mActivity != null ? mActivity.getPageName() : "";
    }

    /**
     * Called when the segment's page is shown or hidden (visible hint or hidden state).
     */
    public void onVisibilityChanged(boolean visible) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onHiddenChanged(boolean hidden) {
        onVisibilityChanged(!hidden);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        onVisibilityChanged(isVisibleToUser);
    }
}
