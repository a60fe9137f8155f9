package com.weibo.cd.base.util;

import android.text.SpannableStringBuilder;

/**
 * A SpannableStringBuilder whose appends chain and can carry spans.
 */
public class Spanny extends SpannableStringBuilder {

    public Spanny() {
    }

    public Spanny(CharSequence text) {
        super(text);
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }

    /**
     * Appends text with all of spans set over it. Empty text is replaced by the object
     * replacement character, so that an ImageSpan still has a character to draw over.
     */
    public Spanny appendWithSpans(CharSequence text, Object... spans) {
        if (text.length() == 0) {
            text = "\uFFFC";
        }
        int start = length();
        super.append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
