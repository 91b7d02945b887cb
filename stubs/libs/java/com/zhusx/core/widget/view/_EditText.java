// Replacement for the zhusx core library (not served), written from the app's callers: a plain EditText that layouts
// can name.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class _EditText extends EditText {

    public _EditText(Context context) {
        super(context);
    }

    public _EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
