/*
 * Sends the clicks and long clicks on one RecyclerView's rows to listeners that are optional. The
 * constructor sets one shared pair of View listeners on every row. Rows already present get them
 * directly, and rows attached later get them through an attach-state listener. The adapter
 * position is looked up only when a click happens, so a recycled view reports the row it currently
 * shows. Either listener may be set or replaced at any time. While the click listener is null,
 * clicks do nothing; while the long-click listener is null, long presses are not consumed.
 */
package com.weibo.cd.base.view.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives every row of a RecyclerView a click listener as it is attached and reports clicks with
 * the row's adapter position.
 */
public class RecyclerViewClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Only one instance of each listener exists, and every row shares it, so no state is kept per
     * row.
     */
    private final View.OnClickListener clickListener = this::onRowClicked;
    private final View.OnLongClickListener longClickListener = this::onRowLongClicked;

    public RecyclerViewClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Rows attached before this call never trigger the attach callback below, so they are
        // given the listeners here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
            recyclerView.getChildAt(i).setOnLongClickListener(longClickListener);
        }
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // This replaces any click listener that the row's own code had set on its root
                // view.
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * A row that is being removed has no position and its click is dropped.
     */
    private void onRowClicked(View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(recyclerView, position, v);
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * A long press is consumed only when the listener says it handled it.
     */
    private boolean onRowLongClicked(View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        // Thanks to short-circuiting, the listener is never asked about a row that has no
        // position.
        return itemLongClickListener != null && position != RecyclerView.NO_POSITION
                && itemLongClickListener.onItemLongClick(recyclerView, position, v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }
}
