/*
 * A titled row of items of any type, plus a message to show when the row is empty.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class ItemRow
{
    private String mTitle;
    private String mEmptyMessage;
    private ArrayList<Object> mItems;

    /**
     * Keeps the caller's list itself, not a copy, under an unchecked cast to a list of Object, so
     * later changes to it show through getItems.
     */
    public ItemRow(String title, String emptyMessage, ArrayList<? > items)
    {
        this.mTitle = title;
        this.mEmptyMessage = emptyMessage;
        this.mItems = (ArrayList<Object>) items;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getEmptyMessage()
    {
        return mEmptyMessage;
    }

    public ArrayList<Object> getItems()
    {
        return mItems;
    }
}
