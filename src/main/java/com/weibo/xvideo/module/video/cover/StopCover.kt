/*
 * Shows the end-of-playback panel with replay and share buttons as a playerbase cover.
 * onCreateCoverView inflates and wires the views, so the lateinit fields are set before any event
 * arrives. onCoverAttachedToWindow then hides the two WeChat buttons when WechatManager reports it
 * is not installed. Player events decide whether the panel shows: it appears only for two event
 * codes while the player is stopped and the shared group value error_show is false, and any other
 * player event, or receiver event -111, hides it. Share clicks read the current data source from
 * the same group values.
 */
package com.weibo.xvideo.module.video.cover

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.BaseCover
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.video.VideoDataSource

class StopCover constructor(context: Context, private val pageId: String): BaseCover(context) {

    private lateinit var container: RelativeLayout
    private lateinit var replay: TextView
    private lateinit var weibo: TextView
    private lateinit var wechat: TextView
    private lateinit var friends: TextView

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        // This is checked again on every attach, so the WeChat buttons follow the install state at
        // the time the cover is attached.
        val state = if (WechatManager.isWeixinInstalled) View.VISIBLE else View.GONE
        wechat.visibility = state
        friends.visibility = state
    }

    override fun onCreateCoverView(context: Context): View {
        val root = View.inflate(context, R.layout.vw_video_stop, null)
        container = root.findViewById(R.id.container)
        replay = root.findViewById(R.id.replay)
        replay.throttleClick {
            val bundle = BundlePool.obtain()
            // The replay request carries 0 under int_data in a pooled bundle taken from
            // BundlePool.
            bundle.putInt("int_data", 0)
            requestReplay(bundle)
        }
        // share targets: 1000 weibo, 1001 wechat, 1002 friends
        weibo = root.findViewById(R.id.weibo)
        weibo.throttleClick {
            share(1000)
        }
        wechat = root.findViewById(R.id.wechat)
        wechat.throttleClick {
            share(1001)
        }
        friends = root.findViewById(R.id.friends)
        friends.throttleClick {
            share(1002)
        }
        return root
    }

    private fun showContainer() {
        container.visibility = View.VISIBLE
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        if (eventCode == -99031 || eventCode == -99016) {
            val stateGetter = playerStateGetter
            // A null state getter counts as not stopped, so the panel stays hidden; an error
            // flagged in error_show also keeps it hidden.
            if (stateGetter != null && stateGetter.state == IPlayer.STATE_STOPPED && !groupValue.getBoolean("error_show")) {
                showContainer()
                return
            }
        }
        // Every other event code and every rejected case above fall through to here, so any later
        // player event hides the panel again.
        container.visibility = View.GONE
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            -111 -> {
                container.visibility = View.GONE
            }
        }
    }

    private fun share(platform: Int) {
        // The status may be null and is passed to the share helper unchanged; the cast below needs
        // the cover's context to be a BaseActivity.
        val source = groupValue.get<DataSource>("data_source") as VideoDataSource
        val status: Status? = source.status
        ShareVideoHelper.shareToPlatform(
                context as BaseActivity,
                platform,
                status,
                pageId
        )
    }


    override fun getCoverLevel(): Int {
        // Places this cover in playerbase's medium level with 25 as its value there.
        return levelMedium(25)
    }
}
