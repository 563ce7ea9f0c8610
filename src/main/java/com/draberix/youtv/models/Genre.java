/*
 * A Serializable genre with an id, a name, an image id and nested subgenres. Its image is not
 * stored but built from imageId and the application's image host, and getImageList wraps that
 * address as a single 320 by 320 Image for BackgroundImage.
 */
package com.draberix.youtv.models;

import com.draberix.youtv.App;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Genre extends BackgroundImage implements Serializable
{
    private int id;
    private String name;
    private int imageId;
    /**
     * Read from the JSON key "genres", not "subgenres".
     */
    @SerializedName("genres")
    private ArrayList<Genre> subgenres;

    public Genre(int id, String name, int imageId)
    {
        this.id = id;
        this.name = name;
        this.imageId = imageId;
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    /**
     * No separator is added before "tv-bilder", so the base address must end with a slash.
     */
    public String getImageURL()
    {
        // The address depends only on imageId and the image host setting. For example, imageId 17 ends in "/17.jpg".
        return String.format("%stv-bilder/normal/thumb/%d.jpg", App.getImageBaseUrl(), imageId);
    }

    public int getImageId()
    {
        return imageId;
    }

    @Override
    List<Image> getImageList()
    {
        return Arrays.asList(new Image(getImageURL(), 320, 320, false));
    }

    public ArrayList<Genre> getSubgenres()
    {
        return subgenres;
    }

    public static class Collection
    {
        private ArrayList<Genre> genres;

        public ArrayList<Genre> getGenres()
        {
            return genres;
        }
    }
}
