// Replacement for the zhusx core library (not served), written from the app's callers: a ViewPager whose pages
// go round: with two or more pages, swiping past the last shows the first again, both ways.
package com.zhusx.core.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zhusx.core.widget.view._ViewPager;

public class _LooperViewPager extends _ViewPager {

    public _LooperViewPager(Context context) {
        super(context);
    }

    public _LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's pages in a ring, starting at its first page. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter == null || adapter instanceof LoopAdapter) {
            super.setAdapter(adapter);
            return;
        }
        LoopAdapter loop = new LoopAdapter(adapter);
        super.setAdapter(loop);
        if (adapter.getCount() > 1) setCurrentItem(LoopAdapter.ROUNDS / 2 * adapter.getCount(), false);
    }

    /** The page index within the adapter that was set, as opposed to the position in the ring. */
    public int getRealCurrentItem() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof LoopAdapter ? ((LoopAdapter) adapter).realPosition(getCurrentItem()) : getCurrentItem();
    }

    /** Repeats the wrapped adapter's pages ROUNDS times when it has two or more. */
    public static class LoopAdapter extends PagerAdapter {
        static final int ROUNDS = 1000;
        private final PagerAdapter real;

        LoopAdapter(PagerAdapter real) {
            this.real = real;
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        public PagerAdapter getRealAdapter() {
            return real;
        }

        int realPosition(int position) {
            int count = real.getCount();
            return count == 0 ? 0 : position % count;
        }

        @Override
        public int getCount() {
            int count = real.getCount();
            return count > 1 ? count * ROUNDS : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return real.instantiateItem(container, realPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, realPosition(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return real.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return real.getPageTitle(realPosition(position));
        }
    }
}
