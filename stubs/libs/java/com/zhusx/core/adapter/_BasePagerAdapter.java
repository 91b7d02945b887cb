// Replacement for the zhusx core library (not served), written from the app's callers: a ViewPager adapter
// that inflates one layout per page and binds it to the page's item.
package com.zhusx.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class _BasePagerAdapter<T> extends PagerAdapter {
    private final int layoutId;
    private final List<T> list = new ArrayList<>();

    public _BasePagerAdapter(int layoutId, List<T> list) {
        this.layoutId = layoutId;
        if (list != null) this.list.addAll(list);
    }

    public abstract void bindViewHolder(_ViewsHolder holder, int position, T t);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        bindViewHolder(new _ViewsHolder(view), position, list.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static class _ViewsHolder extends _BaseAdapter.ViewHolder {
        public _ViewsHolder(View rootView) {
            super(rootView);
        }
    }
}
