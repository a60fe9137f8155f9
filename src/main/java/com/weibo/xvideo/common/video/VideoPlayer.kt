/*
 * Wraps a playerbase RelationAssist so that one player can be attached to different containers and
 * given a data source, and fans its player, error and receiver callbacks out to lists of
 * listeners. play stores the data source, attaches the three forwarding listeners and publishes
 * the source into the receiver group's shared bundle under "data_source". It then attaches the
 * container and starts playback unless that bundle's "error_show" flag is set. Most control calls
 * do nothing while no data source is stored, and most calls into the assist print and swallow
 * exceptions. reset clears the stored source, and destroy also clears the listener lists and marks
 * the player destroyed.
 */
package com.weibo.xvideo.common.video

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import com.kk.taurus.playerbase.assist.AssistPlay
import com.kk.taurus.playerbase.assist.OnAssistPlayEventHandler
import com.kk.taurus.playerbase.assist.RelationAssist
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.OnErrorEventListener
import com.kk.taurus.playerbase.event.OnPlayerEventListener
import com.kk.taurus.playerbase.receiver.IReceiverGroup
import com.kk.taurus.playerbase.receiver.OnReceiverEventListener
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger

class VideoPlayer {

    /**
     * Holds the last non-null source passed to play and stays set until reset or destroy succeeds;
     * the control methods below check it before doing anything.
     */
    var dataSource: DataSource? = null
        private set

    @SuppressLint("StaticFieldLeak")
    private val relationAssist: RelationAssist = RelationAssist(BaseApplication.gContext)
    /**
     * Set only at the end of destroy, and nothing clears it again.
     */
    private var destroyed = false
    /**
     * Records the last mute or unmute that did not throw; play does not reapply it to a new
     * source.
     */
    private var muted = false

    /**
     * These three forwarders are the only listeners registered with the assist, through
     * attachListeners, and each one loops over its matching list below.
     */
    private val playerEventListener = OnPlayerEventListener { eventCode, bundle ->
        dispatchPlayerEvent(eventCode, bundle)
    }

    private val errorEventListener = OnErrorEventListener { errorCode, bundle ->
        dispatchErrorEvent(errorCode, bundle)
    }

    private val receiverEventListener = OnReceiverEventListener { eventCode, bundle ->
        dispatchReceiverEvent(eventCode, bundle)
    }

    /**
     * Keeps the default assist handling and also resets the assist when it reports event -111.
     */
    private val internalEventAssistHandler: OnAssistPlayEventHandler =
        object : OnAssistPlayEventHandler() {
            override fun onAssistHandle(assist: AssistPlay?, event: Int, bundle: Bundle?) {
                super.onAssistHandle(assist, event, bundle)
                if (event == -111 && assist != null) {
                    assist.reset()
                }
            }
        }

    /**
     * The dispatch loops iterate these lists directly, so a listener must not add or remove itself
     * from inside its own callback.
     */
    private val playerEventListeners = mutableListOf<OnPlayerEventListener>()
    private val errorEventListeners = mutableListOf<OnErrorEventListener>()
    private val receiverEventListeners = mutableListOf<OnReceiverEventListener>()

    val isDestroyed: Boolean
        get() = destroyed

    val isSoundEnabled: Boolean
        get() = !muted

    init {
        relationAssist.setEventAssistHandler(internalEventAssistHandler)
        relationAssist.getSuperContainer().setBackgroundColor(Color.BLACK)
    }

    val state: Int
        get() = relationAssist.getState()

    /**
     * Treats every state except -2, -1, 0, 1, 5 and 6 as a playback state; for example, state 3
     * returns true and state 5 returns false.
     */
    fun isInPlaybackState(): Boolean {
        val state = state
        return (state != -2
                && state != -1
                && state != 0
                && state != 1 && state != 5 && state != 6)
    }

    /**
     * Duplicates are ignored, so a listener added twice is still called once per event and is
     * dropped by one remove.
     */
    fun addOnPlayerEventListener(listener: OnPlayerEventListener) {
        if (!playerEventListeners.contains(listener)) {
            playerEventListeners.add(listener)
        }
    }

    fun removeOnPlayerEventListener(listener: OnPlayerEventListener): Boolean {
        return playerEventListeners.remove(listener)
    }

    private fun dispatchPlayerEvent(eventCode: Int, bundle: Bundle?) {
        for (listener in playerEventListeners) {
            listener.onPlayerEvent(eventCode, bundle)
        }
    }

    private fun dispatchErrorEvent(errorCode: Int, bundle: Bundle?) {
        for (listener in errorEventListeners) {
            listener.onErrorEvent(errorCode, bundle)
        }
    }

    private fun dispatchReceiverEvent(eventCode: Int, bundle: Bundle?) {
        for (listener in receiverEventListeners) {
            listener.onReceiverEvent(eventCode, bundle)
        }
    }

    /**
     * Called on every play, so the forwarders are registered before the container is attached and
     * playback starts.
     */
    private fun attachListeners() {
        relationAssist.setOnPlayerEventListener(playerEventListener)
        relationAssist.setOnErrorEventListener(errorEventListener)
        relationAssist.setOnReceiverEventListener(receiverEventListener)
    }

    fun setReceiverGroup(receiverGroup: IReceiverGroup) {
        relationAssist.setReceiverGroup(receiverGroup)
    }

    /**
     * Does nothing without a data source, and muted changes only if setVolume did not throw.
     */
    fun mute() {
        if (dataSource == null) {
            return
        }
        try {
            relationAssist.setVolume(0f, 0f)
            muted = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun unmute() {
        if (dataSource == null) {
            return
        }
        try {
            relationAssist.setVolume(1f, 1f)
            muted = false
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns 0 when no source is stored or when the assist throws.
     */
    val currentPosition: Int
        get() {
            if (dataSource == null) {
                return 0
            }
            var position = 0
            try {
                position = relationAssist.getCurrentPosition()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return position
        }

    /**
     * With a null argument the stored source is reused: listeners, the bundle entry and the
     * container are refreshed, but setDataSource and play are skipped.
     */
    fun play(container: ViewGroup, dataSource: DataSource?) {
        if (dataSource != null) {
            this.dataSource = dataSource
        }
        if (this.dataSource == null) {
            return
        }
        attachListeners()
        val group = relationAssist.getReceiverGroup()
        Logger.log(
            "VideoPlayer",
            (this.dataSource as VideoDataSource).status.summary + ' ' + dataSource
        )
        if (group != null) {
            // Receivers such as VideoPreloadReceiver read the current source back from this shared
            // bundle under "data_source".
            val bundle = group.getGroupValue()
            if (bundle != null) {
                bundle.putObject(
                    "data_source", this.dataSource
                )
            }
        }
        try {
            relationAssist.attachContainer(container, false)
            if (dataSource != null) {
                relationAssist.setDataSource(dataSource)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // When the group bundle has "error_show" set, the container and source stay attached but
        // playback is not started.
        val errorShow = group != null && group.getGroupValue().getBoolean("error_show")
        if (errorShow) {
            return
        }

        if (dataSource != null) {
            try {
                relationAssist.play(true)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Restarts from position 0 unless a position is given.
     */
    fun replay(position: Int = 0) {
        if (dataSource == null) {
            return
        }
        Logger.log("VideoPlayer", "replay:$position")
        try {
            relationAssist.rePlay(position)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun resume() {
        if (dataSource == null) {
            return
        }
        Logger.log("VideoPlayer", "resume")
        try {
            relationAssist.resume()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun pause() {
        if (dataSource == null) {
            return
        }
        Logger.log("VideoPlayer", "pause")
        try {
            relationAssist.pause()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stop() {
        if (dataSource == null) {
            return
        }
        Logger.log("VideoPlayer", "stop")
        try {
            relationAssist.stop()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Runs even without a source; if reset throws, dataSource is left set.
     */
    fun reset() {
        Logger.log("VideoPlayer", "reset")
        try {
            relationAssist.reset()
            relationAssist.setDataSource(null)
            dataSource = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The listeners are cleared before the assist is destroyed, and destroyed becomes true even if
     * the assist throws.
     */
    fun destroy() {
        Logger.log("VideoPlayer", "destroy")
        playerEventListeners.clear()
        errorEventListeners.clear()
        receiverEventListeners.clear()
        try {
            relationAssist.destroy()
            relationAssist.setDataSource(null)
            dataSource = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        destroyed = true
    }

}
