// Replacement for the zhusx core library (not served), written from the app's callers: a ListView adapter
// over its own copy of a list, one layout for every row.
package com.zhusx.core.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class _BaseAdapter<T> extends BaseAdapter {
    private final int layoutId;
    private final List<T> list = new ArrayList<>();

    public _BaseAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract void bindViewHolder(ViewHolder holder, int position, T t);

    /** Replaces the rows; null clears them. */
    public void _setItemToUpdate(List<T> items) {
        list.clear();
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindViewHolder(holder, position, list.get(position));
        return convertView;
    }

    public static class ViewHolder {
        public final View rootView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = rootView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }
    }
}
