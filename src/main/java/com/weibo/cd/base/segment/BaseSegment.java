package com.weibo.cd.base.segment;

import android.content.Intent;

/**
 * A part of a screen that its BaseActivity or BaseFragment feeds with lifecycle callbacks. Every
 * hook is empty, so subclasses override only what they use.
 */
public abstract class BaseSegment<T> {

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
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}
