/*
 * Builds playerbase ReceiverGroup objects that bundle covers and receivers under fixed string keys
 * for four playback setups: main, simple, advert (with a completion page) and fullscreen. Each
 * call creates a new group with new receiver objects, so no two players share one. All four
 * register error, gesture, progress-save and coin receivers under the same keys. They differ in
 * whether a preload receiver and stop cover are present, and in which cover class sits under
 * "complete_cover".
 */
package com.weibo.xvideo.module.video.receiver

import android.content.Context
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.cover.AdvertiseCover
import com.weibo.xvideo.module.video.cover.CompleteCover
import com.weibo.xvideo.module.video.cover.ControllerCover
import com.weibo.xvideo.module.video.cover.ErrorCover
import com.weibo.xvideo.module.video.cover.FullscreenCompleteCover
import com.weibo.xvideo.module.video.cover.FullscreenGestureCover
import com.weibo.xvideo.module.video.cover.GestureCover
import com.weibo.xvideo.module.video.cover.StopCover

/**
 * 播放器接收器组工厂
 */
object ReceiverGroupHelper {

    /**
     * 创建主播放器接收器组
     */
    fun createMainGroup(
        context: Context,
        pageId: String,
        onPreloadNext: ((Status) -> Unit)?,
        onFullscreenToggle: (() -> Unit)?,
        advertiseProvider: (() -> Advertise?)?,
        onAdCountdownFinish: (() -> Unit)?
    ): ReceiverGroup {
        return ReceiverGroup().apply {
            // The preload receiver gets the caller's onPreloadNext callback, while
            // createSimpleGroup uses the one-argument constructor.
            addReceiver("video_preload", VideoPreloadReceiver(context, onPreloadNext))
            // Only onFullscreenToggle and pageId come from the caller here, and the other
            // constructor positions stay fixed. createSimpleGroup passes the same values, while
            // the advert and fullscreen groups vary other positions.
            addReceiver("controller_cover", ControllerCover(
                context, null, onFullscreenToggle, null, false, false, null, null, pageId
            ))
            addReceiver("error_cover", ErrorCover(context))
            addReceiver("stop_cover", StopCover(context, pageId))
            // In this group the "complete_cover" key holds an AdvertiseCover, which is given the
            // caller's advertiseProvider and onAdCountdownFinish. The advert and fullscreen groups
            // put other cover classes under the same key.
            addReceiver("complete_cover", AdvertiseCover(
                context,
                advertiseProvider,
                onAdCountdownFinish
            ))
            addReceiver("gesture_cover", GestureCover(context))
            // Every group adds these two receivers. The coin receiver reads watched time through
            // VideoProgressReceiver.getWatchedTime.
            addReceiver("video_progress_save", VideoProgressReceiver(context))
            addReceiver("key_video_coin", VideoCoinReceiver(context))
        }
    }

    /**
     * 创建简单接收器组（无预加载回调）
     */
    fun createSimpleGroup(
        context: Context,
        pageId: String,
        onFullscreenToggle: (() -> Unit)? = null,
        advertiseProvider: (() -> Advertise?)? = null,
        onAdCountdownFinish: (() -> Unit)? = null
    ): ReceiverGroup {
        // Same receivers and keys as createMainGroup, but every callback defaults to null so
        // callers may leave them out.
        return ReceiverGroup().apply {
            // No preload callback is wired in this group.
            addReceiver("video_preload", VideoPreloadReceiver(context))
            addReceiver("controller_cover", ControllerCover(
                context, null, onFullscreenToggle, null, false, false, null, null, pageId
            ))
            addReceiver("error_cover", ErrorCover(context))
            addReceiver("stop_cover", StopCover(context, pageId))
            addReceiver("complete_cover", AdvertiseCover(
                context,
                advertiseProvider,
                onAdCountdownFinish
            ))
            addReceiver("gesture_cover", GestureCover(context))
            addReceiver("video_progress_save", VideoProgressReceiver(context))
            addReceiver("key_video_coin", VideoCoinReceiver(context))
        }
    }

    /**
     * 创建带播放完成页的接收器组
     */
    fun createAdvertGroup(
        context: Context,
        pageId: String,
        onFullscreenToggle: (() -> Unit)?,
        nextStatusProvider: (() -> Status?)?,
        onPlayNext: ((Status) -> Unit)?,
        advertiseProvider: (() -> Advertise?)?,
        onReplay: (() -> Unit)?
    ): ReceiverGroup {
        // This group registers no preload receiver and no stop cover.
        return ReceiverGroup().apply {
            // Here onReplay goes in the eighth constructor position, whereas createFullscreenGroup
            // places its onReplay in the seventh.
            addReceiver("controller_cover", ControllerCover(
                context, null, onFullscreenToggle, null, false, false, null, onReplay, pageId
            ))
            addReceiver("error_cover", ErrorCover(context))
            // CompleteCover gets the next-item provider and the play-next callback. Its fifth
            // argument is null here, the position where createFullscreenGroup passes onExit to
            // FullscreenCompleteCover.
            addReceiver("complete_cover", CompleteCover(
                context,
                nextStatusProvider,
                onPlayNext,
                advertiseProvider,
                null,
                pageId
            ))
            addReceiver("gesture_cover", GestureCover(context))
            addReceiver("video_progress_save", VideoProgressReceiver(context))
            addReceiver("key_video_coin", VideoCoinReceiver(context))
        }
    }

    /**
     * 创建全屏播放的接收器组
     */
    fun createFullscreenGroup(
        context: Context,
        pageId: String,
        onPreloadNext: ((Status) -> Unit)?,
        onReplay: (() -> Unit)?,
        nextStatusProvider: (() -> Status?)?,
        onPlayNext: ((Status) -> Unit)?,
        advertiseProvider: (() -> Advertise?)?,
        onExit: (() -> Unit)?
    ): ReceiverGroup {
        return ReceiverGroup().apply {
            addReceiver("video_preload", VideoPreloadReceiver(context, onPreloadNext))
            // No fullscreen toggle is passed. This is the only group that sets the sixth argument
            // to true.
            addReceiver("controller_cover", ControllerCover(
                context, null, null, null, false, true, onReplay, null, pageId
            ))
            addReceiver("error_cover", ErrorCover(context))
            addReceiver("complete_cover", FullscreenCompleteCover(
                context,
                nextStatusProvider,
                onPlayNext,
                advertiseProvider,
                onExit,
                pageId
            ))
            // Gestures use FullscreenGestureCover in place of GestureCover.
            addReceiver("gesture_cover", FullscreenGestureCover(context))
            addReceiver("video_progress_save", VideoProgressReceiver(context))
            addReceiver("key_video_coin", VideoCoinReceiver(context))
        }
    }
}
