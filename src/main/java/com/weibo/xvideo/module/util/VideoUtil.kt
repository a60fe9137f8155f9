/*
 * Loads a video's cover image into an ImageView with Glide, first rewriting the cover URL to one
 * of four image sizes through WeiboImageBedHelper. Portrait videos are fitted whole over a black
 * background; other videos are center-cropped with the background cleared.
 */
package com.weibo.xvideo.module.util

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Video

object VideoUtil {

    fun loadCover(video: Video?, cover: ImageView, type: Int) {
        var coverUrl = video?.imageUrl
        // Types 0 to 3 pick the original, medium, wap or thumb size; any other type leaves the URL
        // as stored. A null video gives a null URL and takes the non-portrait branch.
        when (type) {
            0 -> coverUrl = getOriginalUrl(coverUrl)
            1 -> coverUrl = getMediumUrl(coverUrl)
            2 -> coverUrl = getWapUrl(coverUrl)
            3 -> coverUrl = getThumbUrl(coverUrl)
        }
        if (video != null && video.isPortrait()) {
            Glide.with(cover.context)
                    .load(coverUrl)
                    .apply(RequestOptions().placeholder(R.drawable.shape_cover).fitCenter())
                    .listener(object : RequestListenerImpl<Drawable> {
                        override fun onComplete(result: Drawable, target: Target<Drawable>) {
                            // Once loading completes, the black background fills the bars that
                            // fitCenter leaves around a portrait image.
                            setBlackBackground(result, target)
                        }

                        fun setBlackBackground(drawable: Drawable, target: Target<*>?) {
                            cover.background = ColorDrawable(Color.BLACK)
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(cover)

        } else {
            Glide.with(cover.context)
                    .load(coverUrl)
                    .apply(RequestOptions().placeholder(R.drawable.shape_cover).centerCrop())
                    .listener(object : RequestListenerImpl<Drawable> {
                        override fun onComplete(result: Drawable, target: Target<Drawable>) {
                            // Clearing is needed because the same ImageView may earlier have been
                            // given the black background by a portrait load.
                            clearBackground(result, target)
                        }

                        fun clearBackground(drawable: Drawable, target: Target<*>?) {
                            cover.background = null
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(cover)
        }
    }

    fun getOriginalUrl(url: String?): String? {
        return toSizedImageUrl(url, WeiboImageBedHelper.originalSize)
    }

    fun getMediumUrl(url: String?): String? {
        return toSizedImageUrl(url, WeiboImageBedHelper.mwSize)
    }

    fun getWapUrl(url: String?): String? {
        return toSizedImageUrl(url, WeiboImageBedHelper.wapSize)
    }

    fun getThumbUrl(url: String?): String? {
        return toSizedImageUrl(url, WeiboImageBedHelper.thumbSize)
    }

    /**
     * Falls back to the input URL when no pid can be extracted; ".../abc.jpg" yields "abc", which
     * is under 21 characters, so the URL is returned unchanged. buildImageUrl is called with ssl
     * left at its default, so rebuilt URLs use http.
     */
    fun toSizedImageUrl(url: String?, size: String): String? {
        val pid = WeiboImageBedHelper.extractPid(url)
        return if (pid != null) WeiboImageBedHelper.buildImageUrl(pid, size) else url
    }
}
