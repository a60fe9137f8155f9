/*
 * Binds one Task row in the finance task list: its name, coin reward, progress count, description
 * and an optional action button. Tapping the name row toggles the description and the arrow, and
 * on the last row it also scrolls the list so the expanded text comes into view. The button opens
 * the task scheme when the user is logged in; otherwise it sets up a login check whose action
 * refreshes the fragment. bindView must run before bindData, because reading the lateinit views
 * earlier throws.
 */
package com.weibo.xvideo.finance.module.cash

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.common.router.Scheme
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.data.entity.Task
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.util.getString
import com.weibo.cd.base.BaseActivity

class TaskItem(
        private val fragment: FinanceFragment,
        private val recyclerView: RecyclerViewEx,
        private val adapter: BaseRecyclerCommonAdapter<Task>) : Item<Task> {

    private lateinit var nameLayout: RelativeLayout
    private lateinit var name: TextView
    private lateinit var coin: TextView
    private lateinit var progress: TextView
    private lateinit var button: TextView
    private lateinit var descriptionLayout: RelativeLayout
    private lateinit var description: TextView
    private lateinit var unfold: ImageView
    /**
     * Bound to the main looper, so the delayed scroll runs on the UI thread; getHandler hands it
     * to callers.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun bindData(data: Task?, position: Int) {
        // A null task binds nothing.
        bindTask(data as Task?, position)
    }

    override fun getLayoutResId() = R.layout.item_task

    override fun bindView(root: View) {
        nameLayout = root.findViewById(R.id.name_layout)
        name = root.findViewById(R.id.name)
        coin = root.findViewById(R.id.coin)
        progress = root.findViewById(R.id.progress)
        button = root.findViewById(R.id.button)
        descriptionLayout = root.findViewById(R.id.description_layout)
        description = root.findViewById(R.id.description)
        unfold = root.findViewById(R.id.unfold)
    }

    fun getHandler(): Handler {
        return handler
    }

    fun bindTask(task: Task?, position: Int) {
        // A null task leaves the recycled views as they were, including the previous task's
        // listeners and texts.
        task?.apply {
            nameLayout.setOnClickListener {
                if (descriptionLayout.visibility == View.VISIBLE) {
                    descriptionLayout.visibility = View.GONE
                    unfold.rotation = 0f
                } else {
                    descriptionLayout.visibility = View.VISIBLE
                    unfold.rotation = 90f
                    // Scroll so the expanded description of the last item is visible
                    if (position == adapter.dataSize - 1) {
                        // The 100 ms delay gives layout a pass to measure the now-visible
                        // description, so its height is not zero when the scroll runs.
                        handler.postDelayed({
                            recyclerView.smoothScrollBy(0, descriptionLayout.height)
                        }, 100)
                    }
                }
            }
            // Inside apply, bare names resolve to Task members first, so the view fields are
            // reached through this@TaskItem.
            this@TaskItem.name.text = this.name
            val format = getString(R.string.finance_add_coin)
            this@TaskItem.coin.text = String.format(format, this.coin)
            if (total > 0) {
                // Example: current 2 and total 5 give "2/5"; the span covers index 0 up to the
                // slash, so only "2" is coloured, and the button stays enabled because 2 < 5.
                val s = "$current/$total"
                val string = SpannableString(s)
                // Highlight the current count before the slash
                string.setSpan(ForegroundColorSpan(Color.parseColor("#F56958")), 0, s.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                progress.text = string
                this@TaskItem.button.isEnabled = current < total
            } else {
                progress.text = ""
                this@TaskItem.button.isEnabled = true
            }
            // Hidden first so that a recycled row whose task has no button does not keep showing
            // the previous task's button.
            this@TaskItem.button.visibility = View.GONE
            this.button?.apply {
                this@TaskItem.button.visibility = View.VISIBLE
                // A finished counted task shows task_done instead of its own label; the button is
                // already disabled by the earlier current < total check.
                if (total > 0 && current >= total) {
                    this@TaskItem.button.setText(R.string.task_done)
                } else {
                    this@TaskItem.button.text = this.text
                }
                this@TaskItem.button.setOnClickListener {
                    if (LoginManager.isLoggedIn()) {
                        Scheme.openScheme(scheme, fragment.activity!!)
                    } else {
                        // When logged out, the shared DelayAction is reset and given a LoginFactor
                        // plus a fragment refresh as its action, then checked; this click never
                        // opens the scheme. The cast requires the host activity to be a
                        // BaseActivity.
                        DelayAction.getInstance()
                                .reset()
                                .addFactor(LoginFactor(fragment.activity as BaseActivity, false))
                                .setAction { fragment.onRefresh() }
                                .start()
                    }
                }
            }
            // The description is refreshed on every bind, even while collapsed, so expanding it
            // always shows the current task's text.
            this@TaskItem.description.text = this.description
        }
    }
}
