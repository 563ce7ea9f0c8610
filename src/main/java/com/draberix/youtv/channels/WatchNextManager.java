/*
 * Keeps the TV provider's Watch Next list in step with playback of a recording. updateWatchNext
 * looks up an existing Watch Next program for the recording id through ChannelQueries. It then
 * inserts, updates or deletes that program depending on whether more than 80 percent has been
 * played, calling the content resolver on the caller's thread. removeFromWatchNext instead runs
 * its lookup and delete on an AsyncTask.
 */
package com.draberix.youtv.channels;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.tv.TvContractCompat;
import android.support.media.tv.WatchNextProgram;
import android.util.Log;

import com.draberix.youtv.helpers.AppContentUris;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Recording;

public class WatchNextManager {
    /**
     * No program and at most 80 percent played inserts an entry. An existing program over 80
     * percent is deleted, and otherwise it is updated with the new position. No program and over
     * 80 percent does nothing. For example, 50 of 60 minutes (83 percent) removes the entry.
     */
    public static void updateWatchNext(Context context, Recording recording, long currentPosition, long duration) {
        int eventId = recording.getId();

        Long programId = ChannelQueries.findWatchNextProgramId(context, eventId);
        WatchNextProgram watchNextProgram = buildWatchNextProgram(recording, currentPosition, duration);

        if (programId == null && !isWatchedEnough(currentPosition, duration)) {
            Log.i("WatchNextManager", "Adding recording with id " + eventId + " to the watch next list ...");

            context
                .getContentResolver()
                    .insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, watchNextProgram.toContentValues());
        } else if (programId != null) {
            if (isWatchedEnough(currentPosition, duration)) {
                Log.i("WatchNextManager", "Removing recording with id " + eventId + " from the watch next list ...");
                context.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(programId), null, null);
            } else {
                Log.i("WatchNextManager", "Updating recording with id " + eventId + " in the watch next list ...");
                context.getContentResolver().update(TvContractCompat.buildWatchNextProgramUri(programId), watchNextProgram.toContentValues(), null, null);
            }
        }
    }

    private static boolean isWatchedEnough(long currentPosition, long duration) {
        // Float division. Exactly 80 percent, such as 48000 of 60000 ms, is not enough. A zero
        // duration with position 0 gives NaN, which compares false. Any positive position over
        // zero gives Infinity, which counts as watched.
        return ((float) currentPosition) / ((float) duration) > .8f;
    }

    private static WatchNextProgram buildWatchNextProgram(Recording recording, long currentPosition, long duration) {
        // A recording without pictures gets no poster, as in UpdateProgramsTask.
        Image image = recording.getImage(960);
        Uri coverUri = image != null ? Uri.parse(image.getUrl()) : null;
        Uri contentIntentUri = AppContentUris.recordingUri(recording.getId());

        // The recording id string serves as content id and internal provider id, as in the preview
        // programs.
        String eventId = Integer.toString(recording.getId());

        WatchNextProgram.Builder builder = new WatchNextProgram.Builder()
                .setType(TvContract.WatchNextPrograms.TYPE_MOVIE)
                .setContentId(eventId)
                .setInternalProviderId(eventId)
                .setWatchNextType(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setLastPlaybackPositionMillis((int) currentPosition)
                .setDurationMillis((int) duration)
                .setTitle(recording.getTitle())
                .setDescription(recording.getShortText())
                .setPosterArtUri(coverUri)
                .setIntentUri(contentIntentUri);

        return builder.build();
    }

    public static void removeFromWatchNext(Context context, int recordingId) {
        // Returns at once; the lookup and delete happen on the task's background thread.
        new WatchNextRemoveTask(context, recordingId).execute();
    }

    private static class WatchNextRemoveTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private int recordingId;

        public WatchNextRemoveTask(Context context, int recordingId) {
            this.context = context;
            this.recordingId = recordingId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runRemoval(params);
        }

        protected Void runRemoval(Void... voids) {
            // Calls the task's own removeFromWatchNext(int), not the outer static method of the
            // same name.
            removeFromWatchNext(recordingId);

            return null;
        }

        private void removeFromWatchNext(int recordingId) {
            Long programId = ChannelQueries.findWatchNextProgramId(context, recordingId);

            // A recording with no Watch Next program only logs.
            if (programId == null) {
                Log.i("WatchNextManager", "No program to remove from watch next.");
            } else {
                Log.i("WatchNextManager", "Removing recording with id " + recordingId + " from the watch next list ...");

                context.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(programId), null, null);
            }

        }
    }

}
