/*
 * Describes one broadcast image with its description and a list of versions; the nested Collection
 * wraps a list of such images.
 */
package com.draberix.youtv.models;

import java.io.Serializable;
import java.util.ArrayList;

public class BroadcastImage implements Serializable {
    private int id;
    private String description;
    ArrayList<Image> versions;

    public String getDescription() {
        return description;
    }

    public ArrayList<Image> getVersions() {
        return versions;
    }

    public static class Collection {
        private ArrayList<BroadcastImage> images;

        public ArrayList<BroadcastImage> getBroadcastImages() {
            return images;
        }
    }
}
