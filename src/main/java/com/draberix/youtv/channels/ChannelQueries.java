/*
 * Reads channel and watch-next state from the TV content provider. Channel ids come from
 * ChannelPreferences and are optionally filtered by each channel's browsable flag, read through
 * the support Channel model. The watch-next lookup scans the whole table, matching rows to
 * recordings by internal_provider_id and deleting rows that are no longer browsable.
 */
package com.draberix.youtv.channels;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelQueries {
    /**
     * Limits the watch-next query to these three columns and fixes their cursor indices.
     */
    private final static String[] WATCH_NEXT_PROJECTION = {
            "_id",
            "internal_provider_id",
            "browsable"
    };

    public static boolean isChannelBrowsable(Context context, long channelId) {
        // Reads only the first row at the channel URI; a null cursor or no row counts as not
        // browsable.
        try (Cursor cursor = context.getContentResolver().query(android.support.media.tv.TvContractCompat.buildChannelUri(channelId), null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                android.support.media.tv.Channel channel = android.support.media.tv.Channel.fromCursor(cursor);
                return channel.isBrowsable();
            } else {
                return false;
            }
        }
    }

    public static Long[] getChannelIds(Context context) {
        // Passing true keeps every stored id, browsable or not.
        return getChannelIdsFiltered(context, true);
    }

    public static Long[] getChannelIdsExcludingDefault(Context context) {
        List<Long> allChannels = Arrays.asList(getChannelIds(context));
        Long defaultChannelId = ChannelPreferences.getDefaultChannelId(context);
        // Copied because Arrays.asList returns a fixed-size list whose remove is unsupported.
        List<Long> filteredChannels = new ArrayList<>(allChannels);
        // remove(Object) drops the matching id; when no default is stored, -1 matches nothing and
        // the list is unchanged.
        filteredChannels.remove(defaultChannelId);
        return filteredChannels.toArray(new Long[filteredChannels.size()]);
    }

    /**
     * With returnUnbrowsable false, only channels the provider reports as browsable are kept.
     */
    private static Long[] getChannelIdsFiltered(Context context, boolean returnUnbrowsable) {
        List<Long> browsableChannels = new ArrayList<>();
        for (Long channelId : ChannelPreferences.getAllCollectionChannelIds(context.getApplicationContext())) {
            if (isChannelBrowsable(context, channelId) || returnUnbrowsable) {
                browsableChannels.add(channelId);
            }
        }
        return browsableChannels.toArray(new Long[browsableChannels.size()]);
    }

    /**
     * Scans all watch-next rows whose internal_provider_id is not null. Returns the id of the last
     * browsable row matching recordingId, or null if none matches. Non-browsable rows are deleted
     * along the way.
     */
    public static Long findWatchNextProgramId(Context context, int recordingId) {
        try (Cursor cursor = context.getContentResolver().query(android.support.media.tv.TvContractCompat.WatchNextPrograms.CONTENT_URI,
                WATCH_NEXT_PROJECTION, null, null, null)) {
            Long programId = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indices follow WATCH_NEXT_PROJECTION: 0 is _id, 1 is
                    // internal_provider_id, 2 is browsable.
                    if (!cursor.isNull(1)) {
                        // Read as an int so it can be compared with the recording id.
                        int internalProviderId = cursor.getInt(1);
                        long id = cursor.getLong(0);
                        // The flag is stored as an integer, where 1 means browsable.
                        boolean browsable = (cursor.getInt(2) == 1);
                        if (browsable) {
                            if (internalProviderId == recordingId) {
                                programId = id;
                            }
                        } else {
                            // Delete entries that are not browsable
                            context.getContentResolver().delete(android.support.media.tv.TvContractCompat.buildWatchNextProgramUri(id), null, null);
                        }
                    }
                }
            }

            return programId;
        }
    }
}
