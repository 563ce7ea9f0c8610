/*
 * Models a TV channel with id, name and a logo image list, plus a Collection wrapper for a channel
 * list.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    private int id;
    private String name;
    private List<Image> logoInverted;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The logo returned is the logoInverted list.
     */
    public List<Image> getLogo() {
        return logoInverted;
    }

    public static class Collection {
        private ArrayList<Channel> channels;

        public ArrayList<Channel> getChannels() {
            return channels;
        }
    }
}
