/*
 * A series with an id and a title, whose image list is handed to BackgroundImage through
 * getImageList.
 */
package com.draberix.youtv.models;

import java.util.List;

public class Series extends BackgroundImage
{
    private int id;
    private String title;
    private List<Image> image;

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    List<Image> getImageList()
    {
        return image;
    }
}
