/*
 * Shows share targets in a five-column bottom-sheet grid and sends a tap to the callback for that
 * target. The menu list is read once from menuProvider during construction. contentProvider is
 * called only when an item is tapped, with the item's type, so share content is built lazily.
 * Types 1000 to 1004 close the dialog with its exit animation first and call their callback
 * afterward. Any other type calls onOtherClick at once, with the dialog still open. show replays
 * the grid's entry animation each time.
 */
package com.weibo.xvideo.module.share

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.dialog.BaseBottomDialog
import com.weibo.cd.base.view.recycler.GridAnimRecyclerView
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.xvideo.base.R
import com.weibo.xvideo.extend.dpToPx
import com.weibo.xvideo.extend.throttleClick

/**
 * The Weibo, other and cancel handlers default to no-ops, so callers need to supply only the
 * WeChat, Pyq, QQ and Qzone ones.
 */
class ShareDialog(
    val activity: BaseActivity,
    private val menuProvider: () -> List<ShareMenu>,
    val contentProvider: (type: Int) -> ShareModel,
    val onWeiboClick: (BaseActivity, ShareModel) -> Unit = { _, _ -> },
    val onWechatClick: (BaseActivity, ShareModel) -> Unit,
    val onPyqClick: (BaseActivity, ShareModel) -> Unit,
    val onQqClick: (BaseActivity, ShareModel) -> Unit,
    val onQzoneClick: (BaseActivity, ShareModel) -> Unit,
    private val onOtherClick: (type: Int, ShareModel, view: View, ShareDialog) -> Unit = { _, _, _, _ -> },
    val onCancelClick: () -> Unit = {}
) : BaseBottomDialog(activity), RecyclerViewClickSupport.OnItemClickListener {
    // Assigned in createContentView. The init block reads these fields, so the BaseBottomDialog
    // constructor must already have called createContentView; otherwise access throws
    // UninitializedPropertyAccessException.
    private lateinit var recyclerView: GridAnimRecyclerView
    private lateinit var cancelBtn: TextView
    private lateinit var adapter: BaseRecyclerCommonAdapter<ShareMenu>

    override fun createContentView(context: Context): View {
        val view = UIHelper.inflate(context, R.layout.dialog_share)
        recyclerView = view.findViewById(R.id.share_recycler_view)
        cancelBtn = view.findViewById(R.id.share_cancel)
        return view
    }

    init {
        val shareItems = menuProvider()
        val itemCount = shareItems.size
        val itemWidth = activity.resources.getDimensionPixelSize(R.dimen.share_item_width)
        // Room taken by five items in one row; what is left of the screen width is split into six
        // equal parts as verticalSpacing.
        val occupySpace = itemWidth * 5
        val screenWidth = ScreenUtil.getScreenWidth()
        val horizontalSpacing = 10.dpToPx(activity)
        val verticalSpacing = (screenWidth - occupySpace) / 6
        recyclerView.layoutManager = GridLayoutManager(context, 5)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val lastRowCount = 5
                // Despite its name, this is the index of the last row, so multiplying it by five
                // gives the first position in that row; e.g. 7 items give 6/5 = 1, so the last row
                // starts at position 5. It uses the item count taken at construction.
                val lastRowStartPosition = (itemCount - 1) / lastRowCount
                val itemPosition = parent.getChildAdapterPosition(view)
                // Each cell gives up verScaleSpace in total between its left and right sides, so
                // all columns keep equal width while the left share grows by column. For example,
                // verticalSpacing 30 gives verScaleSpace 24: column 0 gets 0 left and 24 right,
                // column 4 gets 24 left and 0 right, and neighbours end up 30 apart, with no gap
                // at the outer edges.
                val verScaleSpace = verticalSpacing * (lastRowCount - 1) / lastRowCount
                val leftSideOffset = itemPosition % lastRowCount * (verticalSpacing - verScaleSpace)
                val rightSideOffset = verScaleSpace - leftSideOffset
                var topSideOffset = 0
                var bottomSideOffset = 0
                when {
                    // The first-row case is checked before the last-row case, so with five items
                    // or fewer the single row gets the top margin but only half a row gap below.
                    itemPosition < lastRowCount -> {
                        topSideOffset = verticalSpacing
                        bottomSideOffset = horizontalSpacing / 2
                    }
                    itemPosition >= lastRowStartPosition * lastRowCount -> {
                        bottomSideOffset = verticalSpacing
                        topSideOffset = horizontalSpacing / 2
                    }
                    else -> {
                        // Middle rows take half the row gap on each side, so adjacent rows end up
                        // horizontalSpacing apart.
                        bottomSideOffset = horizontalSpacing / 2
                        topSideOffset = horizontalSpacing / 2
                    }
                }
                outRect.set(
                    leftSideOffset,
                    topSideOffset,
                    rightSideOffset,
                    bottomSideOffset
                )
            }

        })
        adapter = object : BaseRecyclerCommonAdapter<ShareMenu>(recyclerView, false) {
            override fun createItem(type: Any): Item<ShareMenu> {
                return ShareMenuItem()
            }
        }
        recyclerView.adapter = adapter
        recyclerView.setOnItemClickListener(this)
        adapter.setData(shareItems)
        // onCancelClick runs only after the dismiss animation finishes.
        cancelBtn.throttleClick {
            dismissAnimated(object :OnAnimateDismiss {
                override fun onAnimateDismiss() {
                    onCancelClick()
                }
            })
        }
    }

    override fun show() {
        super.show()
        val layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.share_dialog_animation)
        recyclerView.layoutAnimation = layoutAnimation
        // Rebinding every item makes the newly set layout animation play on each show, not just
        // the first.
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    override fun onItemClick(recyclerView: RecyclerView, position: Int, view: View) {
        adapter.getItem(position)?.let {
            when (it.type) {
                // Each known type dismisses first and calls contentProvider inside the dismiss
                // callback, so content is built and the handler runs only after the dialog is
                // gone.
                1000 -> {
                    dismissAnimated(object :OnAnimateDismiss {
                        override fun onAnimateDismiss() {
                            onWeiboClick(activity, contentProvider(1000))
                        }
                    })
                }
                1001 -> {
                    dismissAnimated(object :OnAnimateDismiss {
                        override fun onAnimateDismiss() {
                            onWechatClick(activity, contentProvider(1001))
                        }
                    })
                }
                1002 -> {
                    dismissAnimated(object : OnAnimateDismiss {
                        override fun onAnimateDismiss() {
                            onPyqClick(activity, contentProvider(1002))
                        }
                    })
                }
                1003 -> {
                    dismissAnimated(object :OnAnimateDismiss {
                        override fun onAnimateDismiss() {
                            onQqClick(activity, contentProvider(1003))
                        }
                    })
                }
                1004 -> {
                    dismissAnimated(object :OnAnimateDismiss {
                        override fun onAnimateDismiss() {
                            onQzoneClick(activity, contentProvider(1004))
                        }
                    })
                }
                else -> {
                    // Other types skip dismissal; the dialog itself is passed in so onOtherClick
                    // can close it when it chooses.
                    onOtherClick(it.type, contentProvider(it.type), view, this)
                }
            }
        }
    }
}
