/*
 * Describes one file of a broadcast by its file string, resolution and Quality, the values
 * BroadcastFiles sorts and selects on.
 */
package com.draberix.youtv.models;

import java.io.Serializable;

public class BroadcastFile implements Serializable {
    private String file;
    private int resolution;
    private Quality quality;

    public BroadcastFile(String file, int resolution, Quality quality) {
        this.file = file;
        this.resolution = resolution;
        this.quality = quality;
    }

    public Quality getQuality() {
        return quality;
    }

    public int getResolution() {
        return resolution;
    }

    public String getFile() {
        return file;
    }
}
