/*
 * Holds a fixed, lazily built list of Emotion entries, each tied to a drawable resource, and
 * converts between those entries and text. getEmotions fills the shared list on its first call and
 * returns that same list afterwards; findEmotion searches it in insertion order. createSpannable
 * turns an entry into a SpannableString whose text is the entry's name in brackets, or emojiDes
 * for type 2, drawn as the entry's bitmap. getEmotionText picks which of the three names to use.
 * createSpannable builds its bracketed text with index 0, the same name findEmotion accepts after
 * removing the brackets.
 */
package com.weibo.xvideo.common.emotion

import android.content.Context
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan

import com.weibo.cd.base.util.ImageUtil
import com.weibo.xvideo.base.R

object EmotionRepo {
    /**
     * Cache shared by every caller of getEmotions. It starts empty and stays empty until the first
     * getEmotions call fills it.
     */
    private val emotions: ArrayList<Emotion> = ArrayList()

    /**
     * Returns the same list instance on every call, not a copy, so a caller that adds or removes
     * entries changes what later callers and findEmotion see. If a caller clears the list, the
     * next call fills it again.
     */
    fun getEmotions(): ArrayList<Emotion> {
        // This check stops the list from being filled a second time. Without it, every call would
        // append another full set of entries.
        if (emotions.isNotEmpty()) return emotions
        // Insertion order matters: findEmotion returns the first entry that matches, and callers
        // that show the list get it in this order. Each entry here passes chsName, chtName and
        // enName, followed by a drawable id.
        emotions.add(Emotion("微笑", "", "", R.drawable.d_hehe))
        emotions.add(Emotion("可爱", "可愛", "", R.drawable.d_keai))
        emotions.add(Emotion("太开心", "太開心", "", R.drawable.d_taikaixin))
        emotions.add(Emotion("鼓掌", "", "", R.drawable.d_guzhang))
        emotions.add(Emotion("嘻嘻", "", "", R.drawable.d_xixi))
        emotions.add(Emotion("哈哈", "", "", R.drawable.d_haha))
        emotions.add(Emotion("笑cry", "", "", R.drawable.d_xiaoku))
        emotions.add(Emotion("挤眼", "", "", R.drawable.d_jiyan))
        emotions.add(Emotion("馋嘴", "饞嘴", "", R.drawable.d_chanzui))
        emotions.add(Emotion("黑线", "", "", R.drawable.d_heixian))
        emotions.add(Emotion("汗", "", "", R.drawable.d_han))
        emotions.add(Emotion("挖鼻", "", "", R.drawable.d_wabishi))
        emotions.add(Emotion("哼", "", "", R.drawable.d_heng))
        emotions.add(Emotion("怒", "", "", R.drawable.d_nu))
        emotions.add(Emotion("委屈", "", "", R.drawable.d_weiqu))
        emotions.add(Emotion("可怜", "可憐", "", R.drawable.d_kelian))
        emotions.add(Emotion("失望", "", "", R.drawable.d_shiwang))
        emotions.add(Emotion("悲伤", "", "", R.drawable.d_beishang))
        emotions.add(Emotion("泪", "淚", "", R.drawable.d_lei))
        emotions.add(Emotion("允悲", "允悲", "", R.drawable.d_yunbei))
        emotions.add(Emotion("害羞", "", "", R.drawable.d_haixiu))
        emotions.add(Emotion("污", "", "", R.drawable.d_wu))
        emotions.add(Emotion("爱你", "愛你", "", R.drawable.d_aini))
        emotions.add(Emotion("亲亲", "親親", "", R.drawable.d_qinqin))
        emotions.add(Emotion("色", "色", "", R.drawable.d_huaxin))
        emotions.add(Emotion("舔屏", "舔屏", "", R.drawable.d_tian))
        emotions.add(Emotion("憧憬", "憧憬", "", R.drawable.d_xingxingyan))
        emotions.add(Emotion("doge", "", "", R.drawable.d_doge))
        emotions.add(Emotion("喵喵", "", "", R.drawable.d_miao))
        emotions.add(Emotion("二哈", "", "", R.drawable.d_erha))
        emotions.add(Emotion("坏笑", "壞笑", "", R.drawable.d_huaixiao))
        emotions.add(Emotion("阴险", "", "", R.drawable.d_yinxian))
        emotions.add(Emotion("笑而不语", "笑而不語", "", R.drawable.d_heiheihei))
        emotions.add(Emotion("偷笑", "", "", R.drawable.d_touxiao))
        emotions.add(Emotion("酷", "", "", R.drawable.d_ku))
        emotions.add(Emotion("并不简单", "並不簡單", "", R.drawable.d_bingbujiandan))
        emotions.add(Emotion("思考", "", "", R.drawable.d_sikao))
        emotions.add(Emotion("疑问", "", "", R.drawable.d_yiwen))
        emotions.add(Emotion("费解", "费解", "", R.drawable.d_feijie))
        emotions.add(Emotion("晕", "暈", "", R.drawable.d_yun))
        emotions.add(Emotion("衰", "", "", R.drawable.d_shuai))
        emotions.add(Emotion("骷髅", "骷髏", "", R.drawable.d_kulou))
        emotions.add(Emotion("嘘", "噓", "", R.drawable.d_xu))
        emotions.add(Emotion("闭嘴", "閉嘴", "", R.drawable.d_bizui))
        emotions.add(Emotion("傻眼", "", "", R.drawable.d_shayan))
        emotions.add(Emotion("吃惊", "吃驚", "", R.drawable.d_chijing))
        emotions.add(Emotion("吐", "", "", R.drawable.d_tu))
        emotions.add(Emotion("感冒", "", "", R.drawable.d_ganmao))
        emotions.add(Emotion("生病", "", "", R.drawable.d_shengbing))
        emotions.add(Emotion("拜拜", "", "", R.drawable.d_baibai))
        emotions.add(Emotion("鄙视", "鄙視", "", R.drawable.d_bishi))
        emotions.add(Emotion("白眼", "白眼", "", R.drawable.d_landelini))
        emotions.add(Emotion("左哼哼", "", "", R.drawable.d_zuohengheng))
        emotions.add(Emotion("右哼哼", "", "", R.drawable.d_youhengheng))
        emotions.add(Emotion("抓狂", "", "", R.drawable.d_zhuakuang))
        emotions.add(Emotion("怒骂", "怒罵", "", R.drawable.d_numa))
        emotions.add(Emotion("打脸", "打臉", "", R.drawable.d_dalian))
        emotions.add(Emotion("顶", "頂", "", R.drawable.d_ding))
        emotions.add(Emotion("互粉", "", "", R.drawable.f_hufen))
        emotions.add(Emotion("钱", "錢", "", R.drawable.d_qian))
        emotions.add(Emotion("哈欠", "哈欠", "", R.drawable.d_dahaqi))
        emotions.add(Emotion("困", "", "", R.drawable.d_kun))
        emotions.add(Emotion("睡", "睡", "", R.drawable.d_shuijiao))
        emotions.add(Emotion("吃瓜", "吃瓜", "", R.drawable.d_chigua))
        emotions.add(Emotion("抱抱", "", "", R.drawable.d_baobao))
        emotions.add(Emotion("摊手", "攤手", "", R.drawable.d_tanshou))
        emotions.add(Emotion("跪了", "跪了", "", R.drawable.d_guile))
        emotions.add(Emotion("心", "", "", R.drawable.l_xin))
        emotions.add(Emotion("伤心", "傷心", "", R.drawable.l_shangxin))
        emotions.add(Emotion("鲜花", "", "", R.drawable.w_xianhua))
        emotions.add(Emotion("男孩儿", "", "", R.drawable.d_nanhaier))
        emotions.add(Emotion("女孩儿", "", "", R.drawable.d_nvhaier))
        emotions.add(Emotion("握手", "", "", R.drawable.h_woshou))
        emotions.add(Emotion("作揖", "", "", R.drawable.h_zuoyi))
        emotions.add(Emotion("赞", "", "", R.drawable.h_zan))
        emotions.add(Emotion("耶", "", "", R.drawable.h_ye))
        emotions.add(Emotion("good", "", "", R.drawable.h_good))
        emotions.add(Emotion("弱", "", "", R.drawable.h_ruo))
        emotions.add(Emotion("NO", "NO", "", R.drawable.h_buyao))
        emotions.add(Emotion("ok", "", "", R.drawable.h_ok))
        emotions.add(Emotion("haha", "", "", R.drawable.h_haha))
        emotions.add(Emotion("来", "", "", R.drawable.h_lai))
        emotions.add(Emotion("拳头", "", "", R.drawable.h_quantou))
        emotions.add(Emotion("加油", "", "", R.drawable.h_jiayou))
        emotions.add(Emotion("熊猫", "熊貓", "", R.drawable.d_xiongmao))
        emotions.add(Emotion("兔子", "", "", R.drawable.d_tuzi))
        emotions.add(Emotion("猪头", "豬頭", "", R.drawable.d_zhutou))
        emotions.add(Emotion("草泥马", "草泥馬", "", R.drawable.d_shenshou))
        emotions.add(Emotion("奥特曼", "奧特曼", "", R.drawable.d_aoteman))
        emotions.add(Emotion("太阳", "", "", R.drawable.w_taiyang))
        emotions.add(Emotion("月亮", "", "", R.drawable.w_yueliang))
        emotions.add(Emotion("浮云", "浮雲", "", R.drawable.w_fuyun))
        emotions.add(Emotion("下雨", "", "", R.drawable.w_xiayu))
        emotions.add(Emotion("沙尘暴", "沙塵暴", "", R.drawable.w_shachenbao))
        emotions.add(Emotion("微风", "微風", "", R.drawable.w_weifeng))
        emotions.add(Emotion("围观", "圍觀", "", R.drawable.o_weiguan))
        emotions.add(Emotion("飞机", "", "", R.drawable.o_feiji))
        emotions.add(Emotion("照相机", "照相機", "", R.drawable.o_zhaoxiangji))
        emotions.add(Emotion("话筒", "話筒", "", R.drawable.o_huatong))
        emotions.add(Emotion("音乐", "", "", R.drawable.o_yinyue))
        emotions.add(Emotion("蜡烛", "蠟燭", "", R.drawable.o_lazhu))
        emotions.add(Emotion("喜", "", "", R.drawable.f_xi))
        emotions.add(Emotion("给力", "給勁", "", R.drawable.f_geili))
        emotions.add(Emotion("威武", "", "", R.drawable.f_v5))
        emotions.add(Emotion("干杯", "乾杯", "", R.drawable.o_ganbei))
        emotions.add(Emotion("蛋糕", "", "", R.drawable.o_dangao))
        emotions.add(Emotion("礼物", "禮物", "", R.drawable.o_liwu))
        emotions.add(Emotion("钟", "鐘", "", R.drawable.o_zhong))
        emotions.add(Emotion("肥皂", "", "", R.drawable.d_feizao))
        emotions.add(Emotion("绿丝带", "綠絲帶", "", R.drawable.o_lvsidai))
        emotions.add(Emotion("围脖", "圍脖", "", R.drawable.o_weibo))
        emotions.add(Emotion("浪", "", "", R.drawable.d_lang))
        emotions.add(Emotion("最右", "", "", R.drawable.d_zuiyou))
        emotions.add(Emotion("羞嗒嗒", "", "", R.drawable.lxh_xiudada))
        emotions.add(Emotion("好爱哦", "好愛哦", "", R.drawable.lxh_haoaio))
        emotions.add(Emotion("偷乐", "偷樂", "", R.drawable.lxh_toule))
        emotions.add(Emotion("赞啊", "贊啊", "", R.drawable.lxh_zana))
        emotions.add(Emotion("笑哈哈", "", "", R.drawable.lxh_xiaohaha))
        emotions.add(Emotion("好喜欢", "好喜歡", "", R.drawable.lxh_haoxihuan))
        emotions.add(Emotion("求关注", "求關注", "", R.drawable.lxh_qiuguanzhu))

        //emoji表情
        emotions.add(Emotion(0x1f643, R.drawable.emoji_0x1f643))
        // These entries use the two-argument constructor, a code number and a drawable.
        // findEmotion matches type 2 entries by the decimal text of unicode rather than by name.
        emotions.add(Emotion(0x1f913, R.drawable.emoji_0x1f913))
        emotions.add(Emotion(0x1f917, R.drawable.emoji_0x1f917))
        emotions.add(Emotion(0x1f631, R.drawable.emoji_0x1f631))
        emotions.add(Emotion(0x1f47f, R.drawable.emoji_0x1f47f))
        emotions.add(Emotion(0x1f47b, R.drawable.emoji_0x1f47b))
        emotions.add(Emotion(0x1f4a9, R.drawable.emoji_0x1f4a9))
        emotions.add(Emotion(0x1f648, R.drawable.emoji_0x1f648))
        emotions.add(Emotion(0x1f649, R.drawable.emoji_0x1f649))
        emotions.add(Emotion(0x1f64a, R.drawable.emoji_0x1f64a))
        emotions.add(Emotion(0x1f645, R.drawable.emoji_0x1f645))
        emotions.add(Emotion(0x1f64b, R.drawable.emoji_0x1f64b))
        emotions.add(Emotion(0x1f44f, R.drawable.emoji_0x1f44f))
        emotions.add(Emotion(0x1f64f, R.drawable.emoji_0x1f64f))
        emotions.add(Emotion(0x1f384, R.drawable.emoji_0x1f384))
        emotions.add(Emotion(0x26a1, R.drawable.emoji_0x26a1))
        emotions.add(Emotion(0x1f349, R.drawable.emoji_0x1f349))
        emotions.add(Emotion(0x1f357, R.drawable.emoji_0x1f357))
        emotions.add(Emotion(0x1f48a, R.drawable.emoji_0x1f48a))
        emotions.add(Emotion(0x1f4a3, R.drawable.emoji_0x1f4a3))
        // The list holds the named entries first and these code-based entries after them.
        return emotions
    }

    /**
     * size is the target height passed to ImageUtil.scaleToHeight; a value of 0 or less keeps the
     * bitmap's decoded size. The returned span covers the whole text, so deleting part of the text
     * removes the image with it.
     */
    fun createSpannable(context: Context, emotion: Emotion, size: Int): SpannableString {
        // For a non-type-2 entry with chsName "哈哈", the text is "[哈哈]", four characters. That
        // bracketed form is what findEmotion accepts when it parses text back into an entry.
        val text = if (emotion.type == 2) emotion.emojiDes else "[" + getEmotionText(emotion, 0) + "]"
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded as a
        // bitmap.
        var bitmap = BitmapFactory.decodeResource(context.resources, emotion.resId)
        if (size > 0) bitmap = ImageUtil.scaleToHeight(bitmap, size)
        // A missing bitmap becomes a NullPointerException here. The method never returns a span
        // without an image, and callers must be ready for this exception.
        if (bitmap == null) {
            throw NullPointerException()
        }
        // ImageSpan draws the bitmap in place of the characters it covers.
        val imageSpan = ImageSpan(context, bitmap)
        val spannableString = SpannableString(text)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image from spreading to text inserted right before or
        // after it. In the "[哈哈]" example the span runs from 0 to 4.
        spannableString.setSpan(imageSpan, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Maps index to one of the entry's three names: 0 gives chsName, 1 gives chtName, 2 gives
     * enName. Any other index, such as -1 or 5, falls back to chsName, so the method always
     * returns one of the three fields.
     */
    fun getEmotionText(emotion: Emotion, index: Int): String {
        return when (index) {
            0 -> emotion.chsName
            1 -> emotion.chtName
            2 -> emotion.enName
            else -> emotion.chsName
        }
    }

    /**
     * 查找[emJson]对应的Emotion
     * @param emJson：[xixi]
     */
    fun findEmotion(emJson: CharSequence): Emotion? {
        // Returns null for both null and empty input, before the list is built.
        if (TextUtils.isEmpty(emJson)) return null
        // Every '[' and ']' is removed, not only the outer pair: "[xixi]" becomes "xixi". Named
        // entries are compared against this stripped name.
        val name = emJson.toString().replace("[", "").replace("]", "")
        // Calling getEmotions builds the list if no earlier call has done so.
        val emotions = EmotionRepo.getEmotions()
        // The search is linear and stops at the first match in list order. If two entries share a
        // name, the earlier one always wins.
        for (emotion in emotions) {
            if (emotion.type == 2) {
                // Type 2 entries are compared with the raw emJson, not the stripped name. The left
                // side is the decimal text of unicode, so a unicode of 10 matches only the input
                // "10", not the hex form or the character itself.
                if (("" + emotion.unicode) == emJson) {
                    return emotion
                }
            } else {
                // A named entry matches if the stripped text equals any of its three names. An
                // entry can therefore be found by its chsName, chtName or enName.
                if (getEmotionText(emotion, 0) == name || getEmotionText(emotion, 1) == name || getEmotionText(emotion, 2) == name) {
                    return emotion
                }
            }
        }
        // Reached when no entry matched.
        return null
    }

}
