package com.draberix.youtv.helpers;

import android.support.v17.leanback.widget.av;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.bm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Every change goes through these methods, which pass the affected position and count to the base
 * class after items is updated.
 */
public class ObjectListAdapter extends av {
    private ArrayList<Object> items = new ArrayList<Object>();

    public ObjectListAdapter() {
    }

    public ObjectListAdapter(bl presenterSelector) {
        super(presenterSelector);
    }

    public ObjectListAdapter(bm presenter) {
        super(presenter);
    }

    @Override
    public int d() {
        return items.size();
    }

    @Override
    public Object a(int position) {
        return items.get(position);
    }

    public void add(Object item) {
        insert(items.size(), item);
    }

    public void notifyDataChanged() {
        g();
    }

    public void insert(int position, Object item) {
        items.add(position, item);
        d(position, 1);
    }

    public void insertAll(int position, Collection returnedMediaItems) {
        int newItemCount = returnedMediaItems.size();
        // An empty collection changes nothing, so no zero-count call reaches the base class.
        if (newItemCount != 0) {
            items.addAll(position, returnedMediaItems);
            d(position, newItemCount);
        }
    }


    @Override
    public long b(int position) {
        // Positions past the end and items that are not Identifiable give -1 instead of throwing.
        if (items.size() <= position) {
            return -1;
        }

        return items.get(position) instanceof Identifiable ? ((Identifiable) items.get(position)).getId() : -1;
    }

    /**
     * Swaps the whole content, then makes a single g() call with no per-item positions.
     */
    public void replaceAll(Collection items) {
        this.items.clear();
        this.items.addAll(0, items);
        g();
    }

    public void removeAll() {
        int oldItemCount = this.items.size();
        if (oldItemCount != 0) {
            this.items.clear();
            e(0, oldItemCount);
        }
    }

    @Override
    public boolean c_() {
        return true;
    }
}
