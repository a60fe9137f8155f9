/*
 * One day cell of the sign-in strip. It inflates a layout holding a day label, an icon and a coin
 * count into itself. Callers fill it with bind and switch it between signed and unsigned with
 * update.
 */
package com.weibo.xvideo.finance.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.extend.dpToPx
import com.weibo.xvideo.finance.R

class SignItem @JvmOverloads constructor(context: Context,
                                         attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {

    val day: TextView
    val icon: ImageView
    val count: TextView

    init {
        UIHelper.inflate(context, R.layout.vw_sign_day, this, true)
        day = findViewById(R.id.sign_day)
        icon = findViewById(R.id.sign_icon)
        count = findViewById(R.id.sign_coin_per_day)

        // Sample values used only for the layout editor preview.
        if (isInEditMode) {
            day.text = "5天"
            icon.setImageResource(R.drawable.selector_sign_icon_s)
            count.text = "188"
        }
    }

    fun bind(text: String, coin: Int, smallStyle: Boolean) {
        day.text = text
        count.text = coin.toString()
        // Small style uses a 30x38 dp icon and the normal style a 46x57 dp icon, each with its own
        // selector drawable.
        if (smallStyle) {
            icon.setImageResource(R.drawable.selector_sign_icon_s)
            icon.layoutParams.width = 30.dpToPx(context)
            icon.layoutParams.height = 38.dpToPx(context)
        } else {
            icon.setImageResource(R.drawable.selector_sign_icon)
            icon.layoutParams.width = 46.dpToPx(context)
            icon.layoutParams.height = 57.dpToPx(context)
        }
    }

    fun update(signed: Boolean) {
        // Selecting the icon makes its selector show the signed state, and the coin count is
        // hidden once signed.
        icon.isSelected = signed
        count.visibility = if (signed) View.GONE else View.VISIBLE
    }
}
