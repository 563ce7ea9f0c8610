/*
 * Wraps a list of broadcasts and splits it into recorded and queued ones, each in its own sort
 * order.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BroadcastsResponse {
    private ArrayList<Broadcast> broadcasts;
    private ArrayList<Broadcast> archivedBroadcasts;

    public ArrayList<Broadcast> getBroadcasts() {
        // The list can arrive in either field; the current one is used when present, otherwise the
        // archived one.
        return broadcasts != null ? broadcasts : archivedBroadcasts;
    }

    /**
     * Recorded broadcasts are ordered latest end first, so the most recently finished leads.
     */
    public ArrayList<Broadcast> getRecordedBroadcasts() {
        ArrayList<Broadcast> recordedBroadcasts = new ArrayList<>();
        for (Broadcast broadcast : getBroadcasts()) {
            if (broadcast.isRecorded()) {
                recordedBroadcasts.add(broadcast);
            }
        }
        Collections.sort(recordedBroadcasts, new Comparator<Broadcast>() {
            @Override
            public int compare(Broadcast lhs, Broadcast rhs) {
                return rhs.getEndsAt().compareTo(lhs.getEndsAt());
            }
        });
        return recordedBroadcasts;
    }

    /**
     * Queued broadcasts are ordered earliest end first, so the next to finish leads; both splits
     * need every entry's endsAt set.
     */
    public ArrayList<Broadcast> getQueuedBroadcasts() {
        ArrayList<Broadcast> queuedBroadcasts = new ArrayList<>();
        for (Broadcast broadcast : getBroadcasts()) {
            if (!broadcast.isRecorded()) {
                queuedBroadcasts.add(broadcast);
            }
        }
        Collections.sort(queuedBroadcasts, new Comparator<Broadcast>() {
            @Override
            public int compare(Broadcast lhs, Broadcast rhs) {
                return lhs.getEndsAt().compareTo(rhs.getEndsAt());
            }
        });
        return queuedBroadcasts;
    }
}
