/*
 * Adds item click and long-click listeners on top of RecyclerView. It does this through one
 * RecyclerViewClickSupport that is created on the first setter call and shared by both setters. It
 * also exposes the vertical scroll offset.
 */
package com.weibo.cd.base.view.recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with item click listeners.
 */
public class RecyclerViewEx extends RecyclerView {
    private RecyclerViewClickSupport clickSupport;

    public RecyclerViewEx(Context context) {
        super(context);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(RecyclerViewClickSupport.OnItemClickListener listener) {
        // The support is created only once. A second one would set its own listeners on every row
        // and replace those of the first, so the listener given to the first would stop being
        // called.
        if (clickSupport == null) {
            clickSupport = new RecyclerViewClickSupport(this);
        }
        clickSupport.setOnItemClickListener(listener);
    }

    /**
     * How far the content is scrolled down, in pixels.
     */
    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public void setOnItemLongClickListener(RecyclerViewClickSupport.OnItemLongClickListener listener) {
        if (clickSupport == null) {
            clickSupport = new RecyclerViewClickSupport(this);
        }
        clickSupport.setOnItemLongClickListener(listener);
    }
}
