/*
 * Serializable, so it can go into an Intent extra along with the object that holds it. Its URL,
 * size and fallback flag are set once, by the constructor.
 */
package com.draberix.youtv.models;

import java.io.Serializable;

/**
 * One size of a picture. A fallback image is a stand-in the server sends when the broadcast has
 * no picture of its own.
 */
public class Image implements Serializable {
    private String url;
    private int width;
    private int height;
    private boolean fallback;

    public Image(String url, int width, int height, boolean fallback) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.fallback = fallback;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFallback() {
        return fallback;
    }
}
