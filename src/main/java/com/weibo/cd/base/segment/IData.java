/*
 * Marks data objects that can notify listeners; every default is a no-op, so implementers opt in.
 */
package com.weibo.cd.base.segment;

public interface IData {
    default void registerDataChangedListener(IDataChangedListener dataChangedListener) {

    }

    default void unregisterDataChangedListener(IDataChangedListener dataChangedListener) {

    }

    default void notifyDataChanged() {

    }
}
