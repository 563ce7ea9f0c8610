/*
 * A Leanback ObjectAdapter backed by an ArrayList. Each mutating method changes the list first and
 * then sends the matching change notification, so observers always see the new contents. Item ids
 * come from Identifiable items, and -1 stands for any other item.
 */
package com.draberix.youtv.helpers;

import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.PresenterSelector;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectListAdapter extends ObjectAdapter {
    private ArrayList<Object> items = new ArrayList<Object>();

    public ObjectListAdapter() {
    }

    public ObjectListAdapter(Presenter presenter) {
        super(presenter);
    }

    public ObjectListAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public void add(Object item) {
        // Appending reuses insert so that one insertion notification is sent at the end of the
        // list.
        insert(items.size(), item);
    }

    public void notifyDataChanged() {
        notifyChanged();
    }

    public void insert(int position, Object item) {
        items.add(position, item);
        notifyItemRangeInserted(position, 1);
    }

    /**
     * Position must lie between 0 and size(), or ArrayList throws. An empty collection changes
     * nothing and sends no notification.
     */
    public void insertAll(int position, Collection returnedMediaItems) {
        int newItemCount = returnedMediaItems.size();
        if (newItemCount != 0) {
            items.addAll(position, returnedMediaItems);
            notifyItemRangeInserted(position, newItemCount);
        }
    }


    @Override
    public long getId(int position) {
        // A position at or past the end yields -1 instead of throwing. A negative position still
        // reaches items.get and throws.
        if (items.size() <= position) {
            return -1;
        }

        return items.get(position) instanceof Identifiable ? ((Identifiable) items.get(position)).getId() : -1;
    }

    /**
     * The contents are replaced in one step and a general change is reported, not per-item ranges,
     * so observers rebind every row.
     */
    public void replaceAll(Collection items) {
        this.items.clear();
        this.items.addAll(0, items);
        notifyChanged();
    }

    /**
     * When the list is already empty, nothing is cleared and no notification is sent.
     */
    public void removeAll() {
        int oldItemCount = this.items.size();
        if (oldItemCount != 0) {
            this.items.clear();
            notifyItemRangeRemoved(0, oldItemCount);
        }
    }

    @Override
    public boolean isImmediateNotifySupported() {
        return true;
    }
}
