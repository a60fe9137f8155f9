package com.weibo.cd.base.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull to refresh: androidx's SwipeRefreshLayout, with the spinner offset given in dp.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    /**
     * Declared here so that callers can name it SwipeRefreshLayout.OnRefreshListener.
     */
    public interface OnRefreshListener extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    }

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the spinner's start and resting places down by offsetDp, e.g. below a title bar that
     * lies over the top of the list.
     */
    public void setProgressViewOffset(int offsetDp) {
        int offset = Math.round(offsetDp * getResources().getDisplayMetrics().density);
        setProgressViewOffset(false, getProgressViewStartOffset() + offset, getProgressViewEndOffset() + offset);
    }
}
