/*
 * Shows a paged emoji picker: a ViewPager of icon grids with a strip of page-indicator bars
 * beneath it. init inflates vw_emotion and sizes the pager from XML attributes or the screen
 * width. It then works out spacing so that ROW × COLUMN icons sit evenly in the panel, and calls
 * initData. initData splits EmotionRepo.getEmotions() into pages of MAX_NUM_ONE_PAGE icons. Each
 * page is a GridView with 21 cells (20 icons plus a delete cell), which fills the 3 × 7 grid
 * exactly. Grid taps go to the listener set through setChangeListener, and page changes recolor
 * the indicator bars.
 */
package com.weibo.xvideo.common.emotion

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.R
import com.weibo.xvideo.extend.dpToPx

/**
 * Any constructor runs init, so the pager and indicator exist as soon as the view is built.
 */
class EmotionView : LinearLayout {

    private var indicatorLayout: LinearLayout? = null

    private var emotionViewpager: ViewPager? = null

    // 默认页数
    private var defaultPages: Int = 0

    // 每页显示的数量，最后一页例外
    private val MAX_NUM_ONE_PAGE = 20

    // 页面显示数量
    private val ROW = 3

    private val COLUMN = 7

    // 默认 emotion item 大小
    private val DEFAULT_SIZE = 32

    // 默认 emotion 面板高度
    private val DEFAULT_HEIGHT = 150

    private var emotionSize = 0

    // 横向间距
    private var spaceHorizontal: Int = 0

    // 纵向间距
    private var spaceVertical: Int = 0

    private var emotionChangeListener: EmotionChangeListener? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * attrs is null only for the code-only constructor; then the panel is the full screen width
     * and DEFAULT_HEIGHT tall.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        orientation = VERTICAL
        val root = LayoutInflater.from(context).inflate(R.layout.vw_emotion, this)
        indicatorLayout = root.findViewById(R.id.indicator)
        emotionViewpager = root.findViewById(R.id.emotion_viewpager)

        val screenWidth = context.resources.displayMetrics.widthPixels
        var panelWidth = 0
        var panelHeight = DEFAULT_HEIGHT.dpToPx(context)
        emotionSize = DEFAULT_SIZE.dpToPx(context)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.EmotionView)
            emotionSize = array.getDimensionPixelSize(R.styleable.EmotionView_emotionSize, DEFAULT_SIZE.dpToPx(context))
            panelWidth = array.getDimensionPixelSize(R.styleable.EmotionView_emotionPanelWidth, screenWidth)
            panelHeight = array.getDimensionPixelSize(R.styleable.EmotionView_emotionPanelHeight, panelHeight)
            array.recycle()
        }
        // A zero from the attributes (or no attributes) falls back to the screen width, and the
        // height falls back to DEFAULT_HEIGHT in dp.
        panelWidth = if (panelWidth > 0) panelWidth else screenWidth
        panelHeight = if (panelHeight > 0) panelHeight else DEFAULT_HEIGHT.dpToPx(context)
        val emotionParams = LayoutParams(panelWidth, panelHeight)
        emotionViewpager!!.layoutParams = emotionParams
        // The gap is shared by the COLUMN - 1 inner gaps and the two edge paddings, giving COLUMN
        // + 1 slots. For example, with a 1080 px width and 96 px icons: (1080 - 672) / 8 = 51 px.
        spaceHorizontal = (panelWidth - emotionSize * COLUMN) / (COLUMN + 1)
        spaceVertical = (panelHeight - emotionSize * ROW) / (ROW + 1)
        initData()
    }

    /**
     * Fits the panel to a given keyboard height by removing (150 - 123) = 27 dp from it. Only the
     * vertical spacing is recomputed, and all pages are rebuilt with it. A result of zero or less
     * leaves the panel unchanged.
     */
    fun setKeyboardHeight(height: Int) {
        val panelHeight = height - (DEFAULT_HEIGHT - 123).dpToPx(context)
        if (panelHeight > 0) {
            emotionViewpager?.layoutParams?.height = panelHeight
            spaceVertical = (panelHeight - emotionSize * ROW) / (ROW + 1)
            initData()
        }
    }

    private fun initData() {
        val list = EmotionRepo.getEmotions()

        // Ceiling division: 45 emotions give 45 / 20 = 2 remainder 5, so 3 pages. An empty list
        // gives 0 pages, so the pager and indicator are left empty.
        defaultPages = if (list.size % MAX_NUM_ONE_PAGE == 0) {
            list.size / MAX_NUM_ONE_PAGE
        } else {
            list.size / MAX_NUM_ONE_PAGE + 1
        }

        val pageViews = ArrayList<View>()
        pageViews.addAll(initPageViewItems(list, defaultPages))
        // 设置viewpager
        emotionViewpager!!.adapter = MyPagerAdapter(pageViews)
        // initData can run again from setKeyboardHeight, so old listeners are cleared first;
        // otherwise each rebuild would add another indicator callback.
        emotionViewpager!!.clearOnPageChangeListeners()
        emotionViewpager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                changeIndicator(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        initIndicator()
    }

    /**
     * Builds one GridView per page. Each grid gets the current spacing as both item spacing and
     * padding, plus its own slice of the emotion list.
     */
    private fun initPageViewItems(emotions: List<Emotion>, pageNum: Int): List<View> {
        val views = ArrayList<View>()
        for (i in 0 until pageNum) {
            // 每个页面都是 vw_emotion_page
            val gv = UIHelper.inflate(context, R.layout.vw_emotion_page) as GridView
            gv.verticalSpacing = spaceVertical
            gv.horizontalSpacing = spaceHorizontal
            gv.setPadding(spaceHorizontal, spaceVertical, spaceHorizontal, spaceVertical)
            // 每个页面数量
            val startIndex = i * MAX_NUM_ONE_PAGE
            var endIndex = startIndex + MAX_NUM_ONE_PAGE
            if (emotions.isNotEmpty()) {
                // On the last page the slice is cut to the list end. With 45 emotions, page index
                // 2 covers indices 40 until 45.
                if (i == pageNum - 1) {
                    // 最后一页
                    endIndex = emotions.size
                }
            } else {
                endIndex = 0
            }
            // The sublist is a view of the repository list, shared by the adapter and the click
            // handler below.
            val pageEmotions = emotions.subList(startIndex, endIndex)
            gv.adapter = EmotionAdapter(context, pageEmotions)
            gv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    emotionChangeListener?.let {
                        // Positions inside the slice add that emotion, and position 20 (the 21st
                        // cell) deletes. Blank cells on a short last page fall between the two and
                        // do nothing.
                        if (position < pageEmotions.size) {
                            it.onEmotionAdd(pageEmotions[position])
                        } else if (position == MAX_NUM_ONE_PAGE) {
                            it.onEmotionDelete()
                        }
                    }
                }

            }
            views.add(gv)
        }
        return views
    }

    /**
     * Rebuilds the bars from scratch so that repeated calls never pile up extra bars. Each bar is
     * 5 × 2 dp with a 5 dp left margin, and only the first one is highlighted.
     */
    private fun initIndicator() {
        indicatorLayout!!.removeAllViews()
        for (i in 0 until defaultPages) {
            val view = View(context)
            val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.width = 5.dpToPx(context)
            params.height = 2.dpToPx(context)
            params.leftMargin = 5.dpToPx(context)
            view.layoutParams = params
            if (i == 0) {
                view.setBackgroundColor(Color.parseColor("#f13d2f"))
            } else {
                view.setBackgroundColor(Color.parseColor("#cccccc"))
            }
            indicatorLayout!!.addView(view)
            indicatorLayout!!.visibility = VISIBLE
        }
    }

    /**
     * The pages are built up front, and this adapter only attaches and detaches those same
     * instances. Because instantiateItem returns the view itself, isViewFromObject can compare by
     * identity.
     */
    private inner class MyPagerAdapter(private val views: List<View>) : PagerAdapter() {

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])

            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(views[position])
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * 表情图标适配器
     */
    private inner class EmotionAdapter(private val context: Context, private val emotions: List<Emotion>) : BaseAdapter() {
        /**
         * All cells on a page share one size-by-size params object, so every icon cell is
         * emotionSize square.
         */
        private val itemLayoutParams: AbsListView.LayoutParams

        init {
            itemLayoutParams = AbsListView.LayoutParams(emotionSize, emotionSize)
        }

        /**
         * Always 21 cells, whatever the page holds, so the delete cell stays in the last slot even
         * on a short page.
         */
        override fun getCount(): Int = MAX_NUM_ONE_PAGE + 1

        override fun getItem(position: Int): Any {
            return emotions[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycled cells keep their ImageView in the tag. Every branch below sets or clears the
         * image, so a reused cell never shows a stale icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ImageView
            if (convertView == null) {
                holder = ImageView(context)
                holder.scaleType = ImageView.ScaleType.CENTER_CROP
                holder.layoutParams = itemLayoutParams
                view = holder
                view.tag = holder
            } else {
                holder = view!!.tag as ImageView
            }

            if (position < emotions.size) {
                holder.setImageResource(emotions[position].resId)
            } else if (position == MAX_NUM_ONE_PAGE) {
                holder.setImageResource(R.drawable.selector_emotion_delete)
            } else {
                holder.setImageDrawable(null)
            }
            return view
        }
    }

    fun setChangeListener(listener: EmotionChangeListener) {
        emotionChangeListener = listener
    }

    interface EmotionChangeListener {
        fun onEmotionAdd(emotion: Emotion)
        fun onEmotionDelete()
    }

    /**
     * First calls initIndicator to reset the bars, then highlights only the bar at tab and greys
     * the rest.
     */
    private fun changeIndicator(tab: Int) {
        initIndicator()
        val count = indicatorLayout!!.childCount
        for (i in 0 until count) {
            if (i == tab) {
                indicatorLayout!!.getChildAt(i).setBackgroundColor(Color.parseColor("#f13d2f"))
            } else {
                indicatorLayout!!.getChildAt(i).setBackgroundColor(Color.parseColor("#cccccc"))
            }
        }
    }

}
