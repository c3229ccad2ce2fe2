/*
 * Inflates one layout per row, reusing rows the list passes back, and hands each Child with its
 * view to the abstract onChild, which each screen implements to fill the row.
 */
package com.belvevel.gotv.mobile.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter for the plain list screens: each row is the given layout, filled by the screen's
 * onChild override with the row's Child.
 */
public abstract class ListAdapter extends BaseAdapter {
    private ArrayList<Child> items;
    private int layoutId;
    private LayoutInflater inflater;

    public ListAdapter(Context context, int layoutId, ArrayList<Child> items) {
        this.items = items;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(layoutId, parent, false);
        }
        // Called for new and reused views alike, so onChild must set every field of the row, or
        // values from another position stay visible.
        onChild(items.get(position), view);
        return view;
    }

    /**
     * child is always the Child at the row's position, typed as Object.
     */
    public abstract void onChild(Object child, View view);
}
