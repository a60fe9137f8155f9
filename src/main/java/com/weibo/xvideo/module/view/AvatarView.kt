/*
 * Shows a user's avatar as a circle-cropped image loaded with Glide, and opens the "/user/guest"
 * route for that user when tapped. update() stores the user and starts a load. lastUrl remembers
 * the last URL whose load reached onComplete, so a repeat update with that same URL returns
 * without reloading.
 */
package com.weibo.xvideo.module.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.extend.CropCircleTransform
import com.weibo.xvideo.extend.dpToPx

/**
 * Every constructor runs the init block below, so each instance becomes its own click listener
 * whichever constructor the layout inflater uses.
 */
class AvatarView : AppCompatImageView, View.OnClickListener {

    /**
     * Last user given to update(). onClick reads it, so a click before any update navigates with a
     * null user.
     */
    private var user: User? = null
    /**
     * Holds a URL only after its load calls onComplete. It stays null while a load is pending, so
     * a repeated request for the same URL is not skipped until the first one has finished.
     */
    private var lastUrl: String? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    init {
        init()
    }

    private fun init() {
        setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // With no user, uid falls back to 0L and a null "user" extra is still attached.
        ARouter.getInstance().build("/user/guest")
                .withLong("uid", user?.uid ?: 0L)
                .withSerializable("user", user)
                .navigation(context)
    }

    /**
     * borderWidth is in pixels. Its default converts 1.5dp to px and is only used when hasBorder
     * is true by CropCircleTransform.
     */
    fun update(user: User?, hasBorder: Boolean = false, borderWidth: Int = 1.5f.dpToPx(context)) {
        val activity = context as? Activity
        // No load is started for an Activity context that is finishing or destroyed. The stored
        // user is also left unchanged in that case.
        if (activity != null && activity.isFinishing
                || activity != null && activity.isDestroyed) {
            return
        }
        // Assigned before the duplicate check, so the click target follows the newest user even
        // when the image is not reloaded.
        this.user = user
        if (user != null) {
            var old = lastUrl
            // Example: a load of A completes and sets lastUrl to A. Calling update again with
            // image A returns here. Calling update with B reloads, and lastUrl is null until B
            // completes.
            if (old != null && old == user.image) {
                return
            }
            val transformation = CropCircleTransform(hasBorder, borderWidth.toFloat(), -1)
            val url = user.image
            // Cleared before the new load, so if it fails or is replaced, the next update with
            // this URL is not treated as already shown.
            lastUrl = null
            Glide.with(this)
                    .load(url)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.default_head)
                            .transform(transformation)
                    )
                    .listener(object : RequestListenerImpl<Drawable> {
                        override fun onComplete(o: Drawable, target: Target<Drawable>) {
                            // Captures url, the URL this request was made for, so a later update
                            // cannot mark the wrong image as done.
                            lastUrl = url
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
        } else {
            // Null user shows the default head drawable and replaces lastUrl, so the previous
            // user's URL no longer counts as shown.
            lastUrl = ""
            Glide.with(this)
                    .load(R.drawable.default_head)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
        }
    }

}
