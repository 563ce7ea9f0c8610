package com.draberix.youtv.models;

import android.support.v17.leanback.widget.HeaderItem;

/**
 * Leanback header item that carries an optional icon resource id alongside its name.
 */
public class IconHeaderItem extends HeaderItem
{
    /**
     * Used when a header icon is not needed on a row in a ListRow.
     */
    public static final int ICON_NONE = -1;
    /**
     * Stays ICON_NONE unless the three-argument constructor sets it. Check for ICON_NONE before
     * loading a drawable from this id.
     */
    private int mIconResId = ICON_NONE;

    /**
     * Constructor for the IconHeaderItem. Uses default icon of value ICON_NONE.
     *
     * @param name The localized string to display for the header.
     */
    public IconHeaderItem(String name)
    {
        super(name);
    }

    /**
     * Constructor for the IconHeaderItem. Uses default icon of value ICON_NONE.
     *
     * @param id   The id of the header item.
     * @param name The localized string to display for the header.
     */
    public IconHeaderItem(long id, String name)
    {
        super(id, name);
    }

    /**
     * Constructor for the IconHeaderItem
     *
     * @param id      The id of the header item.
     * @param name    The localized string to display for the header.
     * @param iconRes The resource id of the icon to display for the header.
     */
    public IconHeaderItem(long id, String name, int iconRes)
    {
        super(id, name);
        // The value is stored as given, with no check against ICON_NONE or against real resources.
        this.mIconResId = iconRes;
    }

    /**
     * Returns the resource id of the icon to display.
     *
     * @return The resource id of the icon or -1 if the icon has not been set.
     */
    public int getIconResId()
    {
        return mIconResId;
    }
}
