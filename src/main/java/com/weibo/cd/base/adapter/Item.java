package com.weibo.cd.base.adapter;

import android.view.View;

/**
 * One kind of row of a {@link BaseRecyclerCommonAdapter}: it names its layout, finds its views
 * once in bindView, then shows in them each data object bound to the row.
 */
public interface Item<T> {

    int getLayoutResId();

    void bindView(View root);

    /**
     * position is the index in the adapter's data, headers not counted.
     */
    void bindData(T data, int position);
}
