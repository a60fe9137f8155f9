/*
 * Callback that receives the data object whose state changed.
 */
package com.weibo.cd.base.segment;

public interface IDataChangedListener<T extends IData> {
    void onDataChanged(T data);
}
