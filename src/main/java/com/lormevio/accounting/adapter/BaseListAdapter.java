/*
 * Base for ListView adapters that keeps an ArrayList of items and leaves getView to subclasses,
 * which reach the rows through getItems, getInflater and getContext.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private ArrayList<T> items = new ArrayList<>();
    private Context context;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list changes nothing, even with append false. Otherwise the list is replaced or
     * extended and the view refreshed.
     */
    public void updateItems(List<T> newItems, boolean append) {
        if (newItems != null) {
            if (!append) {
                items.clear();
            }
            items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when items before it are added or removed.
        return i;
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }


    /**
     * Returns the live list. Edits made through it need notifyDataSetChanged from the caller.
     */
    public ArrayList<T> getItems() {
        return items;
    }
}
