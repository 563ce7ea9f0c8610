/*
 * Names a group of channels and holds the channels in it.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class ChannelGroup {
    private int id;
    private String name;
    private ArrayList<Channel> channels;

    public String getName() {
        return name;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
