/*
 * Binds one comment into a list row: the author's avatar and nickname, a friendly creation time,
 * and the comment text with emoticon and pattern spans applied. bindView must run first, since all
 * the views are lateinit. A null comment leaves every view showing whatever was bound before. A
 * tap on the name is passed on to the avatar's click handling.
 */
package com.weibo.xvideo.module.item

import android.graphics.Color
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.span.PatternHelper
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.extend.spToPx
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.view.AvatarView

import java.util.Date

class CommentItem : Item<Comment> {

    private lateinit var avatar: AvatarView
    private lateinit var name: TextView
    private lateinit var time: TextView
    private lateinit var content: TextView
    private lateinit var rootView: View

    override fun bindData(data: Comment?, position: Int) {
        data?.apply {
            // Both the avatar and the nickname are taken from this same user object.
            val user = user
            avatar.update(user)
            name.text = user.nickname
            // createTime is passed to Date(Long), so it is read as epoch milliseconds.
            time.text = DateUtil.getFriendlyTime(rootView.context, Date(createTime))
            // Here the text inside the parentheses is the comment's own text, because the new
            // local is not yet in scope in its own initializer.
            val text = SpannableString(text)
            val app = BaseApplication.instance
            // Emoticon images are sized from the content view's text size in pixels, so they line
            // up with the text.
            EmotionHelper.applyAll(app, text, content.textSize.toInt())
            // The matched patterns are drawn in grey at 12sp, converted to pixels.
            PatternHelper.applySpans(app, text, Color.parseColor("#ff9d9d9d"), 12.spToPx())
            content.text = text
            // The listener is set again on every bind, so it always belongs to the current row.
            name.throttleClick {
                avatar.performClick()
            }
        }
    }

    override fun getLayoutResId(): Int
        = R.layout.item_comment

    override fun bindView(root: View) {
        this.rootView = root

        avatar = root.findViewById(R.id.comment_header)
        name = root.findViewById(R.id.comment_name)
        time = root.findViewById(R.id.comment_time)
        content = root.findViewById(R.id.comment_content)
    }
}
