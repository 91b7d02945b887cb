// Replacement for the zhusx core library (not served), written from the app's callers: a plain RadioButton that layouts
// can name.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class _RadioButton extends RadioButton {

    public _RadioButton(Context context) {
        super(context);
    }

    public _RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
