/*
 * Maps preview program ids to backend recording ids and converts the map to and from the string
 * set that ChannelPreferences stores, one programId:recordingId string per entry.
 */
package com.draberix.youtv.channels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProgramRecordingMap {
    Map<Long, Integer> recordingIds;

    public ProgramRecordingMap() {
        recordingIds = new HashMap<>();
    }

    public ProgramRecordingMap(final ProgramRecordingMap other) {
        // The copy gets its own entries, so changing it leaves the source map unchanged.
        recordingIds = new HashMap<Long, Integer>() {{
            putAll(other.recordingIds);
        }};
    }

    public void putRecording(long programId, int recordingId) {
        recordingIds.put(programId, recordingId);
    }

    public static ProgramRecordingMap fromStrings(Set<String> strings) {
        ProgramRecordingMap map = new ProgramRecordingMap();
        for (String string: strings) {
            // Example: 15:7 splits into program 15 and recording 7; a string without a colon or
            // with non-numeric parts throws.
            String[] parts = string.split(":");
            long programId = Long.parseLong(parts[0]);
            int recordingId = Integer.parseInt(parts[1]);
            map.putRecording(programId, recordingId);
        }
        return map;
    }

    public Set<String> toStrings() {
        Set<String> strings = new HashSet<>();
        for (Map.Entry<Long, Integer> entry: recordingIds.entrySet()) {
            strings.add(entry.getKey() + ":" + entry.getValue());
        }

        return strings;
    }

    /**
     * The id must be present, because unboxing the null returned for a missing key throws
     * NullPointerException.
     */
    public int getRecording(long programId) {
        return recordingIds.get(programId);
    }

    /**
     * Returns a live view of the keys, not a copy.
     */
    public Set<Long> getProgramIds() {
        return recordingIds.keySet();
    }

    /**
     * Returns a reduced copy and leaves this map as it was.
     */
    public ProgramRecordingMap withoutPrograms(Set<Long> programIds) {
        ProgramRecordingMap copy = new ProgramRecordingMap(this);
        for (Long programId: programIds) {
            copy.recordingIds.remove(programId);
        }

        return copy;
    }
}
