package com.weibo.cd.base.adapter;

/**
 * Told when a list has scrolled to its end and the next page should be loaded.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
