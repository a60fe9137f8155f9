/*
 * Binds a ShareMenu to an item view. bindView must run first, because it caches the lateinit views
 * that bindMenu writes to. Selection state goes onto the root view, and labels are swapped when a
 * selected-text resource exists.
 */
package com.weibo.xvideo.module.share

import android.view.View
import android.widget.ImageView
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.R
import com.weibo.xvideo.util.getString
import com.weibo.xvideo.view.SelectedTextView

class ShareMenuItem : Item<ShareMenu> {

    private lateinit var rootView: View
    private lateinit var icon: ImageView
    private lateinit var name: SelectedTextView

    override fun bindData(data: ShareMenu?, index: Int) {
        // Throws if the adapter binds a null menu.
        bindMenu(data as ShareMenu, index)
    }

    override fun getLayoutResId() = R.layout.item_share

    override fun bindView(root: View) {
        rootView = root
        icon = root.findViewById(R.id.share_icon)
        name = root.findViewById(R.id.share_name)
    }

    /**
     * A textSelected of 0 or less means there is no alternate label, so the plain text is always
     * shown.
     */
    fun bindMenu(menu: ShareMenu, index: Int) {
        rootView.isSelected = menu.isSelected
        icon.setImageResource(menu.icon)
        if(menu.textSelected > 0) {
            name.text = getString(if (menu.isSelected) menu.textSelected else menu.text)
            // Rewrites the label whenever the view reports a selection change after binding.
            name.setOnSelectedListener { selected ->
                this.name.text = getString(if (selected) menu.textSelected else menu.text)
            }
        } else {
            name.text = getString(menu.text)
        }
    }
}
