/*
 * Holds a tile's title, fixed by the constructor, plus a description and image that are set
 * afterwards. image stays 0, which names no resource, until setImage is called.
 */
package com.draberix.youtv.models;

/**
 * A text tile of a grid, with a drawable resource as its picture.
 */
public class GridText {
    private String title;
    private String description;
    private int image;

    public GridText(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
