/*
 * Builds the ReceiverGroup attached to the video player for three layouts. Each group holds a
 * controller, an error cover and an action tracker, plus one more receiver. Receivers are
 * registered under fixed string keys that are the same in every group, so a given key names the
 * same role whichever group is in use. The optional callbacks are only passed on to the covers
 * that take them.
 */
package com.weibo.xvideo.common.video

import android.content.Context
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.cover.CompleteCover
import com.weibo.xvideo.module.cover.ControllerCover
import com.weibo.xvideo.module.cover.ErrorCover

/**
 * ReceiverGroup 工厂
 */
object ReceiverGroupManager {

    /**
     * 预加载模式：预加载 + 控制 + 错误 + 动作追踪
     */
    fun createPreloadGroup(
        context: Context,
        pageID: String,
        onBack: (() -> Unit)? = null,
        onCloseFullscreen: (() -> Unit)? = null
    ): ReceiverGroup {
        return ReceiverGroup().apply {
            addReceiver("video_preload", VideoPreloadReceiver(context))
            addReceiver("controller_cover",
                ControllerCover(context, onBack = onBack, onCloseFullscreen = onCloseFullscreen))
            addReceiver("error_cover", ErrorCover(context))
            addReceiver("action_tracker_cover",
                VideoActionTrackerReceiver(context, pageID))
        }
    }

    /**
     * 带完成页的模式：控制 + 错误 + 完成 + 动作追踪
     */
    fun createCompleteGroup(
        context: Context,
        pageID: String,
        onBack: (() -> Unit)? = null,
        onCloseFullscreen: (() -> Unit)? = null,
        onNext: (() -> Status?)? = null,
        onNextClick: ((Status) -> Unit)? = null
    ): ReceiverGroup {
        return ReceiverGroup().apply {
            // autoHide is false only in this group, while the other two groups leave the
            // ControllerCover default in place.
            addReceiver("controller_cover",
                ControllerCover(context, onBack = onBack, autoHide = false, onCloseFullscreen = onCloseFullscreen))
            addReceiver("error_cover", ErrorCover(context))
            // onNext and onNextClick go straight to the complete cover, which only this group
            // contains.
            addReceiver("complete_cover",
                CompleteCover(context, onNext, onNextClick))
            addReceiver("action_tracker_cover",
                VideoActionTrackerReceiver(context, pageID))
        }
    }

    /**
     * 预加载模式（ControllerCover 传入 isLandscape=true）
     */
    fun createCompactPreloadGroup(
        context: Context,
        pageID: String,
        onBack: (() -> Unit)? = null,
        onCloseFullscreen: (() -> Unit)? = null
    ): ReceiverGroup {
        return ReceiverGroup().apply {
            addReceiver("video_preload", VideoPreloadReceiver(context))
            addReceiver("controller_cover",
                ControllerCover(context, onBack = onBack, onCloseFullscreen = onCloseFullscreen, isLandscape = true))
            addReceiver("error_cover", ErrorCover(context))
            addReceiver("action_tracker_cover",
                VideoActionTrackerReceiver(context, pageID))
        }
    }
}
