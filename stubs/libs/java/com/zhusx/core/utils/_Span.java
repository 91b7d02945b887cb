// Replacement for the zhusx core library (not served), written from the app's callers: builds styled text
// piece by piece; setTextColor colours the piece added last.
package com.zhusx.core.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class _Span {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private int start;

    public static _Span newSpan(CharSequence text) {
        return new _Span().append(text);
    }

    /** Adds a piece; null adds nothing but still starts a new piece. */
    public _Span append(CharSequence text) {
        start = builder.length();
        if (text != null) builder.append(text);
        return this;
    }

    public _Span setTextColor(int color) {
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        return builder;
    }
}
