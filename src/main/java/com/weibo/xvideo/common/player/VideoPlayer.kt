package com.weibo.xvideo.common.player

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import com.kk.taurus.playerbase.assist.AssistPlay
import com.kk.taurus.playerbase.assist.InterEvent
import com.kk.taurus.playerbase.assist.OnAssistPlayEventHandler
import com.kk.taurus.playerbase.assist.RelationAssist
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.OnPlayerEventListener
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.cd.base.BaseApplication

/**
 * One player that moves between containers (list rows, detail, fullscreen): a RelationAssist whose
 * events reach the bound receiver group and the listeners added here. The group holds the current
 * source under "data_source" before the source or the group is set, so receivers can read it.
 */
class VideoPlayer {

    private val relationAssist = RelationAssist(BaseApplication.instance)
    private var dataSource: DataSource? = null
    private var released = false
    private var soundOn = true
    private val playerEventListeners = mutableListOf<OnPlayerEventListener>()

    /**
     * The source last handed to the player; kept after release so a page can play it again.
     */
    var lastDataSource: DataSource? = null
        private set

    init {
        relationAssist.superContainer.setBackgroundColor(Color.BLACK)
        relationAssist.setOnPlayerEventListener { eventCode, bundle ->
            playerEventListeners.toList().forEach { it.onPlayerEvent(eventCode, bundle) }
        }
        relationAssist.setEventAssistHandler(object : OnAssistPlayEventHandler() {
            override fun onAssistHandle(assist: AssistPlay?, eventCode: Int, bundle: Bundle?) {
                when {
                    // -111: the error cover is shown, so the source is held back
                    eventCode == -111 -> assist?.pause()
                    // a source held back by the error cover starts on the first resume
                    eventCode == InterEvent.CODE_REQUEST_RESUME && state == 1 -> relationAssist.play(false)
                    else -> super.onAssistHandle(assist, eventCode, bundle)
                }
            }
        })
    }

    val state: Int
        get() = relationAssist.state

    /**
     * Prepared, started or paused (not ended, error, idle, initialized, stopped or completed).
     */
    fun isInPlaybackState() = state !in arrayOf(-2, -1, 0, 1, 5, 6)

    fun getDataSource() = dataSource

    /** Playback position of the current source, in ms. */
    fun getCurrentPosition() = relationAssist.currentPosition

    fun isReleased() = released

    fun isSoundOn() = soundOn

    fun addOnPlayerEventListener(listener: OnPlayerEventListener) {
        if (!playerEventListeners.contains(listener)) {
            playerEventListeners.add(listener)
        }
    }

    fun removeOnPlayerEventListener(listener: OnPlayerEventListener) {
        playerEventListeners.remove(listener)
    }

    fun setReceiverGroup(group: ReceiverGroup?) {
        dataSource?.let { group?.groupValue?.putObject("data_source", it) }
        relationAssist.receiverGroup = group
    }

    /**
     * Moves the player into the container; a non-null source is then played from its start
     * position, a null one keeps the current playback.
     */
    fun attachContainer(container: ViewGroup, dataSource: DataSource?) {
        // the covers read the source as soon as they show in the container
        dataSource?.let { relationAssist.receiverGroup?.groupValue?.putObject("data_source", it) }
        relationAssist.attachContainer(container, false)
        setDataSource(dataSource)
    }

    /**
     * Opens the source and plays it, unless the error cover (group value "error_show") holds it
     * back until the user goes on.
     */
    fun setDataSource(dataSource: DataSource?) {
        if (dataSource == null) {
            return
        }
        this.dataSource = dataSource
        lastDataSource = dataSource
        val group = relationAssist.receiverGroup
        group?.groupValue?.putObject("data_source", dataSource)
        relationAssist.setDataSource(dataSource)
        if (group?.groupValue?.getBoolean("error_show") != true) {
            relationAssist.play(false)
        }
    }

    fun mute() {
        relationAssist.setVolume(0f, 0f)
        soundOn = false
    }

    fun unmute() {
        relationAssist.setVolume(1f, 1f)
        soundOn = true
    }

    fun pause() = relationAssist.pause()

    fun resume() = relationAssist.resume()

    fun stop() = relationAssist.stop()

    /**
     * Frees the media player and takes the view out of its container; a released player is not
     * used again (ContinuePlayHelper makes a new one).
     */
    fun release() {
        playerEventListeners.clear()
        relationAssist.destroy()
        dataSource = null
        released = true
    }
}
