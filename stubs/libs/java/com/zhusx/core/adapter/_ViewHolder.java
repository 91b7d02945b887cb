// Replacement for the zhusx core library (not served), written from the app's callers: a RecyclerView row
// that finds and keeps its child views by id.
package com.zhusx.core.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class _ViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    private final SparseArray<View> views = new SparseArray<>();

    public _ViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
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
