// Replacement for the zhusx core library (not served), written from the app's callers: a RecyclerView adapter
// over its own copy of a list, one layout per view type, and one empty row while the list is empty and
// getEmptyLayoutResource() names a layout.
package com.zhusx.core.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class _BaseRecyclerAdapter<T> extends RecyclerView.Adapter<_ViewHolder> {
    private static final int TYPE_EMPTY = Integer.MIN_VALUE;
    private final int layoutId;
    private final List<T> list = new ArrayList<>();

    public _BaseRecyclerAdapter(int layoutId) {
        this(layoutId, null);
    }

    /** For adapters that pick the layout per view type in getLayoutResource. */
    public _BaseRecyclerAdapter(List<T> list) {
        this(0, list);
    }

    public _BaseRecyclerAdapter(int layoutId, List<T> list) {
        this.layoutId = layoutId;
        if (list != null) this.list.addAll(list);
    }

    public abstract void bindViewHolder(_ViewHolder holder, int position, T t);

    /** Layout of the row shown while the list is empty; 0 shows no row. */
    public int getEmptyLayoutResource() {
        return 0;
    }

    public void onBindEmptyViewHolder(_ViewHolder holder) {
    }

    public int __getItemViewType(int position) {
        return 0;
    }

    public int getLayoutResource(int viewType) {
        return layoutId;
    }

    private boolean showsEmpty() {
        return list.isEmpty() && getEmptyLayoutResource() != 0;
    }

    @Override
    public int getItemCount() {
        return showsEmpty() ? 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showsEmpty() ? TYPE_EMPTY : __getItemViewType(position);
    }

    @Override
    public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_EMPTY ? getEmptyLayoutResource() : getLayoutResource(viewType);
        return new _ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(_ViewHolder holder, int position) {
        if (showsEmpty()) onBindEmptyViewHolder(holder);
        else bindViewHolder(holder, position, list.get(position));
    }

    public List<T> getListData() {
        return list;
    }

    /** Replaces the rows; null clears them. */
    public void _setItemToUpdate(List<T> items) {
        list.clear();
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    /** Appends the rows; null appends nothing. */
    public void _addItemToUpdate(List<T> items) {
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    public void _addItemToUpdate(int position, T item) {
        list.add(position, item);
        notifyDataSetChanged();
    }

    public void _removeItemToUpdate(T item) {
        list.remove(item);
        notifyDataSetChanged();
    }
}
