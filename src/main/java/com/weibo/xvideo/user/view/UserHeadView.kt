/*
 * Header view showing a user's avatar, name and description. Every constructor inflates
 * vw_user_info into this layout and binds the child views; updateUser then fills them from a User
 * or from a logged-out placeholder. Name and description widths are capped from the screen width
 * so the text leaves room for the avatar, margins and trailing icon.
 */
package com.weibo.xvideo.user.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.extend.setDrawables
import com.weibo.xvideo.module.view.AvatarView
import com.weibo.xvideo.user.R

/**
 * @Description 用户头部信息
 */

class UserHeadView : ConstraintLayout {

    /**
     * Public, unlike the other children, so callers can reach the content area.
     */
    lateinit var contentLayout: View
    private lateinit var rootConstraintLayout: ConstraintLayout
    private lateinit var avatar: AvatarView
    private lateinit var userName: TextView
    private lateinit var userDescription: TextView

    /**
     * All three constructors call init, so the children are set up however the view is created.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        // With this view passed as root, the layout is attached to it and the returned view is
        // this view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.vw_user_info, this)

        rootConstraintLayout = view.findViewById(R.id.user_info_root)
        contentLayout = view.findViewById(R.id.content_layout)
        avatar = view.findViewById(R.id.user_avatar)
        userName = view.findViewById(R.id.user_name)
        userDescription = view.findViewById(R.id.user_description)

        val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size)
        val margin = context.resources.getDimensionPixelSize(R.dimen.padding_15)
        val iconWidth = context.resources.getDimensionPixelSize(R.dimen.padding_18)
        val rightPadding = context.resources.getDimensionPixelSize(R.dimen.padding_15)

        // Width left after the avatar, a 15 margin, an 18 icon and a 15 right padding; e.g. a 1080
        // px screen with sizes 150, 45, 54 and 45 px gives 786 px.
        userDescription.maxWidth = ScreenUtil.getScreenWidth() - avatarSize - margin - iconWidth - rightPadding
        userName.maxWidth = userDescription.maxWidth

        // Since view is this view, this sets the header's own size: full parent width and the
        // fixed user_header_height.
        view.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.user_header_height))

        // Neither the avatar nor the header handles clicks here; any handling is left to callers.
        avatar.isClickable = false
        setOnClickListener(null)
    }


    /*更新用户信息*/
    fun updateUser(user: User?, hideMoreIcon: Boolean = false) {
        // The avatar is always given the user, null included, before the texts are set.
        avatar.update(user, true)
        // Null means no user: the name line shows the login prompt and the description is hidden.
        if (user == null) {
            userName.text = context.getString(R.string.login_text)
            userDescription.visibility = GONE
        } else {
            // Empty name or description falls back to placeholder strings, and the description is
            // shown again after a null call hid it.
            userName.text = if (TextUtils.isEmpty(user.name)) context.getString(R.string.nick_name) else user.name
            userDescription.text = if (TextUtils.isEmpty(user.description)) context.getString(R.string.description) else user.description
            userDescription.visibility = VISIBLE
        }
        // Passes 0 instead of the enter icon when hideMoreIcon is true.
        userName.setDrawables(0, 0, if (hideMoreIcon) 0 else R.drawable.icon_enter_white, 0)
    }
}
