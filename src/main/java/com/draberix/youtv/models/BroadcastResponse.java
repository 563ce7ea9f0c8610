/*
 * Wraps a single broadcast as a response body.
 */
package com.draberix.youtv.models;

public class BroadcastResponse {
    private Broadcast broadcast;

    public Broadcast getBroadcast() {
        return broadcast;
    }
}
