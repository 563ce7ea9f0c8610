/*
 * Immutable menu entry: the id, title, description and icon are set once. The three-argument
 * constructor passes null as the description.
 */
package com.draberix.youtv.models;

import android.graphics.drawable.Drawable;

/**
 * An entry of a menu row; the id tells the click handler which entry it is.
 */
public class MenuItem {
    private int id;
    private String title;
    private String description;
    private Drawable icon;

    /**
     * Delegates with a null description, so getDescription returns null for entries made this way.
     */
    public MenuItem(int id, String title, Drawable icon) {
        this(id, title, null, icon);
    }

    public MenuItem(int id, String title, String description, Drawable icon) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }
}
