/*
 * Read-only model of a collection with its picture in several sizes. Collection wraps the list
 * found under recording_collections, which the app's Gson naming policy maps to
 * recordingCollections.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's collection of recordings. Its type is "assistant" or "compilation", and typeId is the
 * id of that assistant or compilation.
 */
public class RecordingCollection {
    private int id;
    private String title;
    private String subtitle;
    private String type;
    private int typeId;
    /**
     * A list despite its name: one Image entry per size, each with its width and fallback flag.
     */
    private List<Image> image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getType() {
        return type;
    }

    public int getTypeId() {
        return typeId;
    }

    public List<Image> getImage() {
        return image;
    }

    public static class Collection {
        private ArrayList<RecordingCollection> recordingCollections;

        public ArrayList<RecordingCollection> getRecordingCollections() {
            return recordingCollections;
        }
    }
}
