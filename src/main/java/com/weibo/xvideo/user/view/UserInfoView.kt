/*
 * A FrameLayout that inflates the user info card and fills its avatar, name, verification and
 * description rows from a User. The init block binds the child views once and gives the root a
 * match-parent width and a height from resources. It also loads the background through Glide,
 * except in the layout editor. Callers attach a click handler with setLayoutClick and call update
 * whenever the user changes; a null user switches the card to its logged-out form.
 */
package com.weibo.xvideo.user.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.extend.ViewTarget
import com.weibo.xvideo.extend.setDrawables
import com.weibo.xvideo.module.view.AvatarView
import com.weibo.xvideo.user.R

class UserInfoView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(ctx, attrs, defStyle) {

    private val layout: View
    private val avatar: AvatarView
    private val name: TextView
    private val intro: TextView
    private val identity: TextView

    init {
        val view = UIHelper.inflate(context, R.layout.vw_user_info, this, true)
        layout = view.findViewById(R.id.user_layout)
        avatar = view.findViewById(R.id.user_avatar)
        name = view.findViewById(R.id.user_name)
        intro = view.findViewById(R.id.user_intro)
        identity = view.findViewById(R.id.user_identity)
        // A clickable child consumes touches itself, so the avatar is made non-clickable.
        avatar.isClickable = false
        val height = ctx.resources.getDimensionPixelSize(R.dimen.user_info_height)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // In the layout editor preview Glide is not used, so the drawable is set directly.
        if (!isInEditMode) {
            Glide.with(ctx).load(R.drawable.mine_bg)
                    .into(ViewTarget(view, { view.background = it }))
        } else {
            view.setBackgroundResource(R.drawable.mine_bg)
        }
    }

    fun setLayoutClick(listener: View.OnClickListener) {
        layout.setOnClickListener(listener)
    }

    fun update(user: User?, hideMoreIcon: Boolean = false) {
        avatar.update(user, true)
        if (user == null) {
            name.text = context.getString(R.string.login_text)
            intro.visibility = View.GONE
            identity.visibility = View.GONE
            // With no user, the name row shows the login prompt and is hidden when hideMoreIcon is
            // true; with a user it is always visible.
            name.visibility = if (!hideMoreIcon) View.VISIBLE else View.GONE
        } else {
            name.text = if (TextUtils.isEmpty(user.nickname)) context.getString(R.string.nick_name) else user.nickname
            name.visibility = View.VISIBLE
            identity.text = user.verifiedReason
            // This tests the text as set on the TextView, so a null or empty verifiedReason hides
            // the row; intro follows the same rule.
            identity.visibility = if (!identity.text.isNullOrEmpty()) View.VISIBLE else View.GONE
            intro.text = user.description
            intro.visibility = if (!intro.text.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // A 0 clears the end drawable, so the arrow appears in both branches only when
        // hideMoreIcon is false.
        name.setDrawables(0, 0, if (hideMoreIcon) 0 else R.drawable.icon_enter_white, 0)

    }
}
