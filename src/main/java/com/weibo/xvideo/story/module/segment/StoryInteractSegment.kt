/*
 * Binds the interactive overlay of a story detail screen: the author avatar and name, the like,
 * comment and share controls, and an intro text with a clickable label. The constructor looks up
 * every view from the fragment, wires the click handlers and registers with the event bus;
 * onDestroy unregisters it. Liking is optimistic: praise and unpraise change the count and
 * selection at once, then revert on failure, and the busy flag blocks a second request until a
 * callback returns. Comment taps reach a panel only after setCommentProtocol has been called.
 */
package com.weibo.xvideo.story.module.segment

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.view.CustomMovementMethod
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.CommentEvent
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.data.event.PraiseEvent
import com.weibo.xvideo.extend.clickWithAnim
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.login.LoginEvent
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.manager.praise
import com.weibo.xvideo.module.manager.unpraise
import com.weibo.xvideo.module.share.WeiboManager
import com.weibo.xvideo.module.view.AvatarView
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.StoryDetailData
import com.weibo.xvideo.story.module.protocol.StoryCommentProtocol
import com.weibo.xvideo.util.formatCountWan
import com.weibo.xvideo.util.getString
import com.weibo.xvideo.util.scaleAnimate
import com.weibo.xvideo.util.unescapeHtml
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * playFactorListener is never called here; it is passed unchanged to ShareVideoHelper.show on
 * every share tap.
 */
@SuppressLint("ClickableViewAccessibility")
class StoryInteractSegment(
    activity: BaseActivity,
    fragment: BaseFragment,
    data: StoryDetailData,
    playFactorListener: (Boolean) -> Unit
): BaseSegment<StoryDetailData>(activity, fragment, data) {

    /**
     * Stays null until setCommentProtocol is called; both comment taps use a safe call, so they do
     * nothing before then.
     */
    private var commentProtocol: StoryCommentProtocol? = null
    /**
     * True while a praise or unpraise request is in flight; set in the like action and cleared in
     * both the success and failure callbacks.
     */
    private var busy: Boolean = false
    private val authorIcon: AvatarView
    private val authorName: TextView
    private val likeText: TextView
    private val commentText: TextView
    private val commentIcon: ImageView
    private val shareIcon: ImageView
    private val shareText: TextView
    private val introText: TextView
    /**
     * Initialised from data.status; the like logic reads and changes this field, while the event
     * handlers match posts on mData.status.lid.
     */
    private var status: Status = data.status
    private var user = data.status.user

    init {
        authorIcon = fragment.findViewById(R.id.author_icon)
        authorName = fragment.findViewById(R.id.author_name)
        likeText = fragment.findViewById(R.id.like)
        commentText = fragment.findViewById(R.id.comment)
        commentIcon = fragment.findViewById(R.id.comment_icon)
        shareIcon = fragment.findViewById(R.id.share)
        shareText = fragment.findViewById(R.id.share_text)
        introText = fragment.findViewById(R.id.story_intro)
        authorIcon.update(user, true)
        authorName.text = "@${user.nickname}"
        // Tapping the name forwards to the avatar's click handler, so both react the same way.
        authorName.throttleClick {
            authorIcon.performClick()
        }
        updateLikeButton()
        commentIcon.setImageResource(R.drawable.story_comment)
        // The icon and its label both open the comment panel and send the same tracking event; the
        // label path runs scaleAnimate on the icon first and acts in its callback.
        commentIcon.clickWithAnim {
            commentProtocol?.show()
            ActionTracker.trackEvent(pageId, "108")
        }
        commentText.throttleClick {
            scaleAnimate(commentIcon) {
                commentProtocol?.show()
                ActionTracker.trackEvent(pageId, "108")
            }
        }
        commentText.text = status.commentCount.formatCountWan()
        // Share works like comment: the label animates the icon and then shows the share sheet,
        // while the icon does so directly.
        shareText.throttleClick {
            scaleAnimate(shareIcon) {
                ActionTracker.trackEvent(pageId, "114")
                ShareVideoHelper.show(activity, status, pageId, playFactorListener)
            }
        }
        shareIcon.clickWithAnim {
            ActionTracker.trackEvent(pageId, "114")
            ShareVideoHelper.show(activity, status, pageId, playFactorListener)
        }
        // Set so that taps on the clickable span in the intro text can reach it.
        introText.movementMethod = CustomMovementMethod.getInstance()
        if (!TextUtils.isEmpty(data.status.summary)) {
            // Two leading spaces separate the label from the summary, which is HTML-unescaped and
            // then given emoticons sized to the text view.
            val source = unescapeHtml("  ${status.summary}")
            val spannable = SpannableString(source)
            EmotionHelper.applyAll(activity, spannable, introText.textSize.toInt())
            // The result is the label, coloured with the view's default text colour, followed by
            // the summary.
            introText.text = Spanny()
                .appendWithSpans(getString(R.string.weibo_detail), object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        // Opens the full post using the lid and the display text built from this
                        // view's context.
                        WeiboManager.openBlogDetail(mActivity, status.lid, status.buildDisplayText(introText.context).toString())
                    }

                }, ForegroundColorSpan(introText.textColors.defaultColor))
                .append(spannable)
            introText.visibility = View.VISIBLE
        } else {
            introText.visibility = View.GONE
        }
        updateMoreButton()
        // An empty listener makes the container consume its clicks
        fragment.findViewById<Space>(R.id.container).setOnClickListener { }
        EventBusHelper.registerEvent(this)
    }

    fun setCommentProtocol(videoCommentProtocol: StoryCommentProtocol) {
        commentProtocol = videoCommentProtocol
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PraiseEvent) {
        // Events for other posts are ignored; a match re-reads status and also reassigns the like
        // click listener.
        if (event.status.lid == mData.status.lid) {
            updateLikeButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoriteEvent) {
        if (event.status.lid == mData.status.lid) {
            // Only the stored flag changes; this segment displays no favourite state.
            mData.status.favorite = event.favorite
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentEvent) {
        if (event.status.lid == mData.status.lid) {
            // Uses the count carried by the event, not the local status.
            commentText.text = event.status.commentCount.formatCountWan()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // Any login change refreshes the more button, which sets the same icon and label whatever
        // the login state.
        updateMoreButton()
    }

    private fun updateMoreButton() {
        shareIcon.setImageResource(R.drawable.story_more)
        shareText.setText(R.string.more)
    }

    private fun updateLikeButton() {
        // When logged out the button is shown unselected whatever status.like holds.
        if (!LoginManager.isLoggedIn()) {
            likeText.isSelected = false
        } else {
            likeText.isSelected = status.like
        }
        // The listener is replaced on every call, including each matching PraiseEvent; the tap
        // runs through DelayAction with a LoginFactor, and execute performs the toggle.
        likeText.throttleClick {
            DelayAction
                .getInstance()
                .reset()
                .addFactor(LoginFactor(mActivity))
                .setAction(object : Action {

                    override fun execute() {
                        // Without a network a toast is shown and the method returns before busy is
                        // set, so no request starts.
                        if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
                            ToastUtil.showResource(R.string.error_network)
                            return
                        }
                        // Drops taps while a request is outstanding, so a double tap cannot send
                        // two.
                        if (busy) return
                        busy = true
                        // status.like picks the direction: true unlikes, false likes.
                        if (status.like) {
                            unpraise()
                        } else {
                            praise()
                        }
                    }

                })
                .start()
        }
        likeText.text = status.likeCount.formatCountWan()
    }

    /**
     * Optimistic like: with likeCount 9 the label shows 10 at once; on success busy clears and the
     * +1 event is tracked, on failure selection and count revert to 9.
     */
    private fun praise() {
        likeText.isSelected = true
        status.likeCount += 1
        likeText.text = status.likeCount.formatCountWan()
        praise(status, mActivity, {
            busy = false
            ActionTracker.trackEvent(pageId, "107", mapOf("like" to "+1"))
        }, {
            busy = false
            likeText.isSelected = false
            status.likeCount -= 1
            likeText.text = status.likeCount.formatCountWan()
        })
    }

    /**
     * Mirror of praise: with likeCount 10 the label shows 9 at once, and failure restores 10 and
     * the selected state.
     */
    private fun unpraise() {
        likeText.isSelected = false
        status.likeCount -= 1
        likeText.text = status.likeCount.formatCountWan()
        unpraise(status, mActivity, {
            busy = false
            ActionTracker.trackEvent(pageId, "107", mapOf("like" to "-1"))
        }, {
            busy = false
            likeText.isSelected = true
            status.likeCount += 1
            likeText.text = status.likeCount.formatCountWan()
        })
    }

    /**
     * Unregisters what init registered, so the bus stops delivering events to this segment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregisterEvent(this)
    }

}
