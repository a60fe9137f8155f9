/*
 * Describes one emotion image: either a text emotion with Chinese, Traditional and English names,
 * or an emoji keyed by its code point, each tied to a drawable resource.
 */
package com.weibo.xvideo.common.emotion

data class Emotion(val chsName: String, val chtName: String, val enName: String, val resId: Int, val unicode: Int, val type: Int, val emojiDes: String) {

    companion object {

        const val TYPE_TEXT = 1
        const val TYPE_EMOJI = 2

    }

    constructor(chsName: String, chtName: String, enName: String, resId: Int) : this(chsName, chtName, enName, resId, 0, TYPE_TEXT, "")
    /**
     * emojiDes holds the emoji's own text, so code point 0x1F600 yields a two-char surrogate pair.
     */
    constructor(unicode: Int, resId: Int) : this("", "", "", resId, unicode, TYPE_EMOJI, String(Character.toChars(unicode)))

}
