/*
 * Builds and parses the app's content URIs, which have the authority youtv, a kind segment and an
 * id. The builders make them and the parsers read them back: the last segment becomes a channel
 * id, a recording id or a filter id, and the kind segment picks the entrance screen's action.
 */
package com.draberix.youtv.helpers;

import android.net.Uri;

import com.draberix.youtv.models.CollectionId;
import com.draberix.youtv.ui.EntranceActivity;

public class AppContentUris {
    /**
     * entranceTypeFromUri compares URIs with it by their string form, and collectionIdFromUri maps
     * its last segment, default, to recent recordings.
     */
    private static final Uri defaultChannelUri = Uri.parse("content://youtv/channel/default");


    public static Uri channelUri(int channelId) {
        // %s of an int gives its decimal form, so channelUri(7) has the path channel/7 and the
        // last segment 7.
        return Uri.parse(String.format("content://youtv/%s/%s", "channel", channelId));
    }

    public static Uri recordingUri(int recordingId) {
        return Uri.parse(String.format("content://youtv/%s/%s", "recording", recordingId));
    }

    public static Uri filterUri(String filterId) {
        return Uri.parse(String.format("content://youtv/%s/%s", "filter", filterId));
    }

    public static CollectionId collectionIdFromUri(Uri uri) {
        String lastPath = uri.getLastPathSegment();
        // The default channel maps to recent recordings. Any other last segment, including a
        // missing one, must parse as an integer or parseInt throws NumberFormatException.
        if ("default".equals(lastPath)) {
            return CollectionId.recentRecordingsCollectionId();
        }

        return CollectionId.create(Integer.parseInt(lastPath));
    }

    public static int recordingIdFromUri(Uri uri) {
        // Throws NumberFormatException when the last segment is not an integer, for example for
        // the default channel's URI.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static String lastPathSegment(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static EntranceActivity.EntranceAction entranceTypeFromUri(Uri uri) {
        String string = uri.toString();
        EntranceActivity.EntranceAction type;
        // The exact default URI is checked first because it also contains /channel/ and would
        // otherwise map to VIEW_COLLECTION.
        if (string.equals(defaultChannelUri.toString())) {
            type = EntranceActivity.EntranceAction.VIEW_RECENT_RECORDINGS;
        } else if (string.contains("/channel/")) {
            type = EntranceActivity.EntranceAction.VIEW_COLLECTION;
        } else if (string.contains("/filter/")) {
            type = EntranceActivity.EntranceAction.VIEW_FILTER;
        } else if (string.contains("/recording/")) {
            type = EntranceActivity.EntranceAction.VIEW_RECORDING;
        } else {
            throw new RuntimeException("Malformed URL: " + string);
        }

        return type;
    }

    public static Uri getDefaultChannelUri() {
        return defaultChannelUri;
    }
}
