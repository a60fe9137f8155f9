package com.weibo.cd.base.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.weibo.cd.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are {@link Item}s: createItem makes one per row kind, getItemType
 * tells the kind of a data object. With load-more on, a spinner row follows the data while more
 * pages exist; when it comes into view the {@link OnLoadMoreListener} is called, and the caller
 * ends the load with finishLoadMore.
 */
public abstract class BaseRecyclerCommonAdapter<T> extends HeaderFooterRecycleAdapter {

    private final RecyclerView recyclerView;
    private final boolean loadMoreEnabled;
    private final List<T> data = new ArrayList<>();
    private OnLoadMoreListener onLoadMoreListener;
    private boolean hasMore = true;
    private boolean loading;
    private View loadMoreView;

    public BaseRecyclerCommonAdapter(RecyclerView recyclerView) {
        this(recyclerView, true);
    }

    public BaseRecyclerCommonAdapter(RecyclerView recyclerView, boolean loadMoreEnabled) {
        this.recyclerView = recyclerView;
        this.loadMoreEnabled = loadMoreEnabled;
    }

    /**
     * The row kind of a data object, handed to createItem. One kind unless overridden.
     */
    public Object getItemType(T data) {
        return 0;
    }

    public abstract Item<? extends T> createItem(Object type);

    public List<T> getData() {
        return data;
    }

    /**
     * Replaces the rows with a copy of list; null empties the list.
     */
    public void setData(List<T> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> list) {
        if (list != null) {
            data.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void addItem(int index, T item) {
        data.add(index, item);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        if (data.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the data.
     */
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public int getDataSize() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Whether another page exists; the spinner row is shown only while it does.
     */
    public void setHasMore(boolean hasMore) {
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            notifyDataSetChanged();
        }
    }

    /**
     * Marks a page load as started by the caller, so the spinner row does not start another.
     */
    public void showLoadMore(boolean show) {
        loading = show;
    }

    /**
     * Ends a page load; the spinner row asks for the next page when it is shown again.
     */
    public void finishLoadMore() {
        loading = false;
    }

    private boolean showsLoadMoreRow() {
        return loadMoreEnabled && hasMore && onLoadMoreListener != null && !data.isEmpty();
    }

    @Override
    protected int getContentItemCount() {
        return data.size() + (showsLoadMoreRow() ? 1 : 0);
    }

    @Override
    protected Object getContentItemType(int position) {
        if (position == data.size()) {
            if (loadMoreView == null) {
                loadMoreView = createLoadMoreView(recyclerView.getContext());
            }
            return loadMoreView;
        }
        return getItemType(data.get(position));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, Object type) {
        Item<? extends T> item = createItem(type);
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutResId(), parent, false);
        item.bindView(view);
        view.setTag(R.id.tag_item, item);
        return new ItemHolder(view, item);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < data.size()) {
            ((Item<T>) ((ItemHolder) holder).item).bindData(data.get(position), position);
        } else if (!loading) {
            // the spinner row is in view: ask for the next page, outside of this layout pass
            loading = true;
            final OnLoadMoreListener listener = onLoadMoreListener;
            recyclerView.post(listener::onLoadMore);
        }
    }

    private static View createLoadMoreView(Context context) {
        FrameLayout view = new FrameLayout(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {

        final Item<?> item;

        ItemHolder(View view, Item<?> item) {
            super(view);
            this.item = item;
        }
    }
}
