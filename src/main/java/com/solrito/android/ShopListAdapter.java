/*
 * Feeds a list view from a list of LocationItem. Each row is a single text view showing the item's
 * title, with a star in front when it is a favorite. Hidden items are reported as disabled, so
 * they can't be tapped. setItems swaps in a whole new list and tells the view to redraw.
 */
package com.solrito.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the drawer: each shop's title, starred when it is a favorite. Header rows (hidden) are
 * not tappable.
 */
public class ShopListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<LocationItem> items = new ArrayList<>();

    ShopListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself, so later changes to it show only after another notify.
     */
    void setItems(List<LocationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LocationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is stable only while the list is unchanged.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isHidden();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. The cast assumes that every row came from this
        // same one-text layout.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        LocationItem item = getItem(position);
        row.setText(item.isFavorite() ? "★ " + item.getTitle() : item.getTitle());
        return row;
    }
}
