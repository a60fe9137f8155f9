/*
 * Callbacks a BaseActivity sends its listeners on destroy and on activity results; both default to
 * doing nothing.
 */
package com.weibo.cd.base;

import android.content.Intent;

import androidx.annotation.Nullable;

public interface LifecycleListener {
    default void onActivityDestroyed() {
    }

    default void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }
}
