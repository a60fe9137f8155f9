/*
 * Reduces Glide's RequestListener to two simpler callbacks: success goes to onComplete, and
 * failure goes to onFailed, which does nothing by default.
 */
package com.weibo.cd.base.glide;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public interface RequestListenerImpl<T> extends RequestListener<T> {
    void onComplete(T resource, Target<T> target);

    default void onFailed(GlideException e) {

    }

    @Override
    default boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        onFailed(e);
        // Returns false here and on success, which leaves Glide to update the target itself. e may
        // be null.
        return false;
    }

    @Override
    default boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        onComplete(resource, target);
        return false;
    }
}
