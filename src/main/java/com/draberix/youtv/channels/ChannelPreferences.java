/*
 * Keeps the channel bookkeeping values in one private SharedPreferences file: the
 * recent-recordings channel id under default_channel, collection and filter channel ids under the
 * collection_or_filter prefix, each channel's program-to-recording map under programs_in_channel_
 * plus the channel id, and the id of the last recording seen. Writers use apply(), which updates
 * the in-memory values at once and writes to disk in the background. Missing ids read back as -1.
 */
package com.draberix.youtv.channels;

import android.content.Context;
import android.content.SharedPreferences;

import com.draberix.youtv.models.CollectionId;
import com.draberix.youtv.models.Recording;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChannelPreferences {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.draberix.youtv.channels", Context.MODE_PRIVATE);
    }

    public static boolean hasChannel(Context context, CollectionId collectionId) {
        SharedPreferences preferences = getPreferences(context);
        if (collectionId.getType() == CollectionId.Type.RECENT_RECORDINGS) {
            return preferences.contains("default_channel");
        } else {
            return preferences.contains("collection_or_filter" + collectionId.getCollectionOrFilterId());
        }
    }

    /**
     * Overwrites any id already stored for the same CollectionId.
     */
    public static void saveChannelId(Context context, CollectionId collectionId, long channelId) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        if (collectionId.getType() == CollectionId.Type.RECENT_RECORDINGS) {
            edit.putLong("default_channel", channelId);
        } else {
            edit.putLong("collection_or_filter" + collectionId.getCollectionOrFilterId(), channelId);
        }
        edit.apply();
    }

    /**
     * Takes a plain collection number and returns -1 when that collection has no channel.
     */
    public static long getChannelIdForCollection(Context context, int collectionId) {
        return getPreferences(context).getLong("collection_or_filter" + collectionId, -1);
    }

    /**
     * Collects every collection and filter channel id, then appends the default channel id if one
     * is stored; the order follows getAll(), which is unspecified.
     */
    public static Long[] getAllCollectionChannelIds(Context context) {
        List<Long> channels = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith("collection_or_filter")) {
                // The cast holds because saveChannelId writes these keys with putLong, and
                // program-map keys use a different prefix.
                channels.add((Long) entry.getValue());
            }
        }

        long defaultChannelId = getDefaultChannelId(context);
        if (defaultChannelId != -1) {
            channels.add(defaultChannelId);
        }

        return channels.toArray(new Long[channels.size()]);
    }

    public static Long getDefaultChannelId(Context context) {
        return getPreferences(context).getLong("default_channel", -1);
    }

    /**
     * Reverse lookup: checks the default channel first, then scans all entries, and throws
     * IllegalArgumentException when no key holds channelId.
     */
    public static CollectionId getCollectionForChannel(Context context, long channelId) {
        final SharedPreferences preferences = getPreferences(context);
        if (preferences.getLong("default_channel", -1) == channelId) {
            return CollectionId.recentRecordingsCollectionId();
        } else {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("collection_or_filter") && (Long) entry.getValue() == channelId) {
                    // Example: key collection_or_filter42 yields collection 42, while
                    // collection_or_filterblockbuster fails integer parsing and yields filter
                    // blockbuster.
                    String idStr = key.substring("collection_or_filter".length(), key.length());
                    try {
                        int collectionId = Integer.parseInt(idStr);
                        return CollectionId.create(collectionId);
                    } catch (NumberFormatException ignore) {
                        return CollectionId.createFilterId(idStr);
                    }
                }
            }
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "Collection for channel with id %d is not found", channelId));
        }
    }

    /**
     * Takes a collection number and removes only that key; the channel's program map stays under
     * its own key.
     */
    public static void removeChannelForCollection(Context context, int collectionId) {
        final SharedPreferences preferences = getPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.remove("collection_or_filter" + collectionId);
        edit.apply();
    }

    public static ProgramRecordingMap getProgramMap(Context context, long channelId) {
        SharedPreferences preferences = getPreferences(context);
        // An absent key yields an empty set and so an empty map.
        Set<String> strings = preferences.getStringSet("programs_in_channel_" + channelId, new HashSet<String>());

        return ProgramRecordingMap.fromStrings(strings);
    }

    /**
     * Replaces the whole stored set for the channel with the map's current entries.
     */
    public static void saveProgramMap(Context context, long channelId, ProgramRecordingMap recordingMap) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        final Set<String> strings = recordingMap.toStrings();
        edit.putStringSet("programs_in_channel_" + channelId, strings);
        edit.apply();
    }

    public static void removeProgramMap(Context context, long channelId) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("programs_in_channel_" + channelId);
        edit.apply();
    }

    public static void saveLastRecording(Context context, Recording recording) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        // Only the id is kept; isNewRecording compares against it.
        edit.putInt("last_recording", recording.getId());
        edit.apply();
    }

    public static boolean isNewRecording(Context context, Recording recording) {
        SharedPreferences preferences = getPreferences(context);
        // With nothing stored, the default -1 makes any recording whose id is not -1 count as new.
        return preferences.getInt("last_recording", -1) != recording.getId();
    }
}
