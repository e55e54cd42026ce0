package com.telvovia.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic adapter that is based on dynamic items list. The adapter supports @{link changes notification}
 *
 * @param <Item> Type of the list items
 */

public abstract class AbsItemsAdapter<Item> extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<Item> mItems = new ArrayList<>();

    public AbsItemsAdapter(final Context context, final List<Item> items) {
        mInflater = LayoutInflater.from(context);
        setItems(items);
    }

    public AbsItemsAdapter(final Context context) {
        this(context, null);
    }

    /**
     * Changes items list. Also calls @{link Adapter data changed}
     */
    public void setItems(final List<Item> items) {
        // Identity check: passing the list returned by getItems() would otherwise clear it before
        // its contents are copied. A null list just empties the adapter.
        if (mItems != items) {
            mItems.clear();
            // A non-null list makes addItems notify too, so observers get two change
            // notifications.
            addItems(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends items to the end of the items list. Also calls @{link Adapter data changed}
     */
    public void addItems(final List<Item> items) {
        // A null list, or this adapter's own list, is ignored and sends no notification.
        if (items != null && mItems != items) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns reference to current items
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    @Override
    public Item getItem(final int i) {
        return (i >= 0 && i < mItems.size() ? mItems.get(i)
                : null);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(final int i) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return i;
    }

    protected Context getContext() {
        return mInflater.getContext();
    }

    protected LayoutInflater getLayoutInflater() {
        return mInflater;
    }

}
