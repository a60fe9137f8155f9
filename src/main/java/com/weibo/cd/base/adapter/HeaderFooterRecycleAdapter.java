package com.weibo.cd.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts header views before and footer views after the content rows of a subclass. Adapter
 * positions count the headers: content position = adapter position - getHeaderCount().
 */
public abstract class HeaderFooterRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    /**
     * A view type is an index here: a header or footer view, or a content row kind.
     */
    private final List<Object> viewTypes = new ArrayList<>();

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterItemCount() {
        return footers.size();
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        notifyDataSetChanged();
    }

    public boolean containsFooterView(View view) {
        return footers.contains(view);
    }

    public void removeFooterView(View view) {
        if (footers.remove(view)) {
            notifyDataSetChanged();
        }
    }

    public void removeAllFooter() {
        footers.clear();
        notifyDataSetChanged();
    }

    protected abstract int getContentItemCount();

    /**
     * The kind of the content row at position; rows of equal kinds share recycled views. A View
     * returned here is shown as it is, like a header.
     */
    protected abstract Object getContentItemType(int position);

    protected abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, Object type);

    protected abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return headers.size() + getContentItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        int content = position - headers.size();
        Object type;
        if (content < 0) {
            type = headers.get(position);
        } else if (content < getContentItemCount()) {
            type = getContentItemType(content);
        } else {
            type = footers.get(content - getContentItemCount());
        }
        int viewType = viewTypes.indexOf(type);
        if (viewType < 0) {
            viewType = viewTypes.size();
            viewTypes.add(type);
        }
        return viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Object type = viewTypes.get(viewType);
        if (!(type instanceof View)) {
            return onCreateContentViewHolder(parent, type);
        }
        View view = (View) type;
        if (view.getLayoutParams() == null) {
            // full width in a vertical list, its own width in a horizontal one
            RecyclerView.LayoutManager manager = ((RecyclerView) parent).getLayoutManager();
            boolean vertical = manager == null || manager.canScrollVertically();
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int content = position - headers.size();
        if (content >= 0 && content < getContentItemCount()) {
            onBindContentViewHolder(holder, content);
        }
    }
}
