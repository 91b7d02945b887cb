// Replacement for the zhusx core library (not served), written from the app's callers: view and screen helpers.
package com.zhusx.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

public class _Views {

    /** The activity a context stands for, unwrapping ContextWrappers; null if none. */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(View view) {
        return getActivity(view.getContext());
    }

    /** Screen width in pixels. */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** How many lines the text view's text takes when the view is width pixels wide. */
    public static int getTextViewLine(TextView textView, int width) {
        CharSequence text = textView.getText();
        int textWidth = Math.max(0, width - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight());
        return StaticLayout.Builder.obtain(text, 0, text.length(), textView.getPaint(), textWidth)
                .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                .setIncludePad(textView.getIncludeFontPadding())
                .build()
                .getLineCount();
    }
}
