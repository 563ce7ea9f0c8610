/*
 * Gson model of ad breaks. Collection wraps the skips array of an answer, and getAll returns that
 * list, or null when the key is missing.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

/**
 * An advertising break of a broadcast, in seconds from its start.
 */
public class Ad {
    private int from;
    private int to;

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public static class Collection {
        private ArrayList<Ad> skips;

        public ArrayList<Ad> getAll() {
            return skips;
        }
    }
}
