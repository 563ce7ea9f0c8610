/*
 * A compilation with an id, author, subscriber count, title and image list; the image list goes to
 * BackgroundImage.
 */
package com.draberix.youtv.models;

import java.util.List;

public class RecordingCompilation extends BackgroundImage
{
    private int id;
    private String author;
    /**
     * The subscriber count is kept and returned as a string, never parsed as a number.
     */
    private String subscribers_count;
    private String title;
    private List<Image> image;

    public int getId()
    {
        return id;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getSubscribers()
    {
        return subscribers_count;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Shows as its title wherever the object is turned into a string.
     */
    @Override
    public String toString()
    {
        return title;
    }

    @Override
    List<Image> getImageList()
    {
        return image;
    }
}
