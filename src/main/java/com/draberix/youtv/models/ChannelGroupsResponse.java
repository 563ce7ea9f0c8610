/*
 * Wraps the list of channel groups returned in one response.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class ChannelGroupsResponse {
    private ArrayList<ChannelGroup> channelGroups;

    public ArrayList<ChannelGroup> getChannelGroups() {
        return channelGroups;
    }
}
