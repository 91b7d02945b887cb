// Replacement for the zhusx core library (not served), written from the app's callers: a plain ViewPager that layouts
// can name.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class _ViewPager extends ViewPager {

    public _ViewPager(Context context) {
        super(context);
    }

    public _ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
