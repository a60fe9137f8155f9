package com.weibo.xvideo.extend

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target that hands the loaded drawable to a setter, e.g. a view's background.
 */
class ViewTarget<T : View>(view: T, private val setter: (Drawable?) -> Unit) : CustomViewTarget<T, Drawable>(view) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        setter(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        setter(placeholder)
    }
}
