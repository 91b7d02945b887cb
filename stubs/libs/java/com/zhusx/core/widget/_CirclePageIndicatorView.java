// Replacement for the zhusx core library (not served), written from the app's callers: one dot per page of a
// ViewPager (of the pages set, for a _LooperViewPager), the current page's dot filled in a strong colour.
package com.zhusx.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class _CirclePageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 3 * getResources().getDisplayMetrics().density;
    private final float gap = 6 * getResources().getDisplayMetrics().density;
    private final int selectedColor = 0xFFFF7A00;
    private final int normalColor = 0x99999999;
    private ViewPager viewPager;

    public _CirclePageIndicatorView(Context context) {
        super(context);
    }

    public _CirclePageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _CirclePageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Follows the pager's page and adapter from now on. */
    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        viewPager.addOnAdapterChangeListener((pager, oldAdapter, newAdapter) -> requestLayout());
        requestLayout();
        invalidate();
    }

    private int count() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter instanceof _LooperViewPager.LoopAdapter) adapter = ((_LooperViewPager.LoopAdapter) adapter).getRealAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private int current() {
        return viewPager instanceof _LooperViewPager ? ((_LooperViewPager) viewPager).getRealCurrentItem() : viewPager.getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = count();
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** Draws nothing for fewer than two pages. */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count < 2) return;
        float total = count * 2 * radius + (count - 1) * gap;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = current();
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(x + i * (2 * radius + gap), y, radius, paint);
        }
    }
}
