/*
 * Creates and removes TV-provider preview channels that each stand for a recording collection, a
 * filter or the recent-recordings list, and prunes programs the user has hidden. Channel creation
 * and removal run in AsyncTasks whose background step checks ChannelPreferences first, writes to
 * the TV content provider, and then stores or forgets the channel id there, so preferences and
 * provider stay paired. A new channel gets a logo and a content-triggered update job from
 * TriggeredChannelUpdater. Program pruning reads the stored program-to-recording map, deletes
 * hidden programs from the provider, asks the backend to delete their recordings and saves the
 * reduced map.
 */
package com.draberix.youtv.channels;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.helpers.AppContentUris;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.CollectionId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelManager {
    /**
     * Maps a filter id to a pair whose second value is the string resource used as that filter
     * channel's display name; addDefaultFilters creates one channel per entry.
     */
    public static Map<String, Pair<Integer, Integer>> defaultFilters = new HashMap<String, Pair<Integer, Integer>>() {{
        put("deutsche-free-tv-premiere", new Pair<>(22, R.string.filter_deutsche_free_tv_premiere));
        put("most-recordings", new Pair<>(16, R.string.filter_most_recordings));
        put("blockbuster", new Pair<>(1, R.string.filter_blockbuster));
    }};

    public Map<String, Pair<Integer, Integer>> getDefaultFilters() {
        return defaultFilters;
    }

    /**
     * Only the filter channel with this id is asked to become browsable when it is created; the
     * other filter channels are added without that request.
     */
    private static String defaultFilterKey = "blockbuster";

    /**
     * Called from onPostExecute with the provider id of a channel that was just inserted; it is
     * not called when the channel already existed.
     */
    public interface OnChannelAddedListener {
        void onChannelAdded(long channelId);
    }

    private Context context;

    public ChannelManager(Context context) {
        this.context = context;
    }

    /**
     * Handles each program whose isBrowsable() is false: its recording is deleted, the program is removed
     * from the provider and dropped from the stored map. Returns true if any program was removed.
     */
    public boolean removeNonBrowsablePrograms(long channelId) {
        // The map is read once before the scan and each hidden program id is looked up in it, so
        // every preview program of the channel is expected to have an entry.
        ProgramRecordingMap recordingMap = ChannelPreferences.getProgramMap(context, channelId);
        Set<Long> removedPrograms = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(android.support.media.tv.TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    android.support.media.tv.PreviewProgram program = android.support.media.tv.PreviewProgram.fromCursor(cursor);
                    if (!program.isBrowsable()) {
                        long programId = program.getId();
                        int recordingId = recordingMap.getRecording(programId);
                        removedPrograms.add(programId);
                        // The backend deletion is only enqueued here; its outcome arrives later
                        // and does not affect the return value.
                        deleteRecording(recordingId);
                        Log.i("ChannelService", String.format(Locale.getDefault(),
                                "PreviewProgram with id %d, which corresponds to Recording " +
                                "with id %d was made non-browsable. Removing it from the " +
                                "channel and backend...", programId, recordingId));
                    }
                }
            }
        }
        // Provider rows are deleted before the reduced map is saved; withoutPrograms returns a
        // copy, so recordingMap itself still holds the removed ids.
        if (!removedPrograms.isEmpty()) {
            removePrograms(removedPrograms);
            ChannelPreferences.saveProgramMap(context, channelId, recordingMap.withoutPrograms(removedPrograms));
        }

        // PeriodicChannelUpdater treats true as a reason to rebuild this channel's programs.
        return !removedPrograms.isEmpty();
    }

    /**
     * Deletes each preview program by its own row URI; an empty set deletes nothing.
     */
    public void removePrograms(Set<Long> removedPrograms) {
        for (Long programId : removedPrograms) {
            context.getContentResolver().delete(android.support.media.tv.TvContractCompat.buildPreviewProgramUri(programId), null, null);
        }
    }

    /**
     * Asks the backend to delete a recording asynchronously: success and 404 are only logged,
     * since a missing recording is already gone, while other HTTP errors and transport failures
     * show a toast.
     */
    private void deleteRecording(final int recordingId) {
        RecordingService recordingService = ((App) context.getApplicationContext()).getRetrofit()
                .create(RecordingService.class);
        recordingService.deleteRecording(recordingId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.i("ChannelService", "Recording " + recordingId + " has been removed");
                } else if (response.code() == 404) {
                    Log.i("ChannelService", "Recording " + recordingId + " not found");
                } else {
                    Toasts.showServerError(context, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toasts.showNetworkError(context);
            }
        });
    }

    public void addCollectionChannel(int collectionId, String channelName, OnChannelAddedListener listener) {
        // Queues channel creation for a numbered collection; the listener fires only if a new
        // channel is inserted.
        new ChannelAddTask(this, CollectionId.create(collectionId), channelName, listener).execute();
    }

    /**
     * Blocks the caller until the task's background work ends. Returns the stored id if the channel already
     * existed. Interruption or task failure becomes an AssertionError.
     */
    public static Long addRecentRecordingsChannel(Context context, OnChannelAddedListener listener) {
        try {
            // get() waits for doInBackground's result: a new channel id, or null when the channel
            // already existed, in which case the stored default id is returned, which is -1 if
            // none is stored.
            Long channelId = new ChannelAddTask(new ChannelManager(context), CollectionId.recentRecordingsCollectionId(),
                    context.getResources().getString(R.string.default_channel_name), listener).execute().get();
            return channelId != null ? channelId : ChannelPreferences.getDefaultChannelId(context);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    /**
     * Starts one add task per default filter with a listener that does nothing; filters that
     * already have a channel are skipped inside the task, so calling this again does not duplicate
     * channels.
     */
    public void addDefaultFilters() {
        Log.i("ChannelService", "Adding the default filters ...");
        for (Map.Entry<String, Pair<Integer, Integer>> filter : getDefaultFilters().entrySet()) {
            String id = filter.getKey();
            String name = context.getResources().getString(filter.getValue().second);
            new ChannelAddTask(this, CollectionId.createFilterId(id), name, new OnChannelAddedListener() {
                @Override
                public void onChannelAdded(long channelId) {

                }
            }).execute();
        }
    }

    /**
     * Removal runs off the calling thread and nothing reports when it has completed.
     */
    public void removeChannel(int collectionId) {
        new ChannelRemoveTask(this, collectionId).execute();
    }

    /**
     * Deletes the provider channel for a numbered collection and then forgets its stored id; if no
     * id is stored it only logs.
     */
    public static class ChannelRemoveTask extends AsyncTask<Void, Void, Void> {
        private ChannelManager manager;
        private int collectionId;

        public ChannelRemoveTask(ChannelManager manager, int collectionId) {
            this.manager = manager;
            this.collectionId = collectionId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = manager.getContext();
            if (!ChannelPreferences.hasChannel(context, CollectionId.create(collectionId))) {
                Log.d("ChannelService", "Channel for collection " + collectionId + " doesn't exist");
            } else {
                long channelId = ChannelPreferences.getChannelIdForCollection(context, collectionId);
                Log.d("ChannelService", "Removing channel " + channelId + " ...");
                // The provider row is deleted first and the preference key afterwards, so if the
                // delete throws, the stored id stays in place.
                context.getContentResolver().delete(android.support.media.tv.TvContractCompat.buildChannelUri(channelId), null, null);

                ChannelPreferences.removeChannelForCollection(context, collectionId);
            }

            return null;
        }
    }

    /**
     * Creates a preview channel for one CollectionId unless ChannelPreferences already holds one;
     * doInBackground returns the new provider id, or null when nothing was inserted, and
     * onPostExecute passes non-null ids to the listener.
     */
    private static class ChannelAddTask extends AsyncTask<Void, Void, Long> {

        private final ChannelManager manager;
        private String channelName;
        private CollectionId collectionId;
        private final OnChannelAddedListener listener;

        protected void notifyListener(Long channelId) {
            // Null means the channel already existed, so the listener is skipped.
            if (channelId != null) {
                listener.onChannelAdded(channelId);
            }
        }

        public ChannelAddTask(ChannelManager manager, CollectionId collectionId, String channelName,
                              OnChannelAddedListener listener) {
            this.manager = manager;
            this.collectionId = collectionId;
            this.channelName = channelName;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Long channelId) {
            notifyListener(channelId);
        }

        @Override
        protected Long doInBackground(Void... params) {
            Context context = manager.getContext();
            if (ChannelPreferences.hasChannel(context, collectionId)) {
                Log.d("AddChannelTask", "Channel " + channelName + " already exists");
            } else {
                Log.d("AddChannelTask", "adding channel " + channelName + " ...");

                android.support.media.tv.Channel.Builder builder = new android.support.media.tv.Channel.Builder();
                builder.setType(TvContract.Channels.TYPE_PREVIEW).setDisplayName(channelName);
                Uri channelUri;
                // The app-link URI depends on the id's kind; any other kind stops the task with an
                // AssertionError.
                switch (collectionId.getType()) {
                    case RECENT_RECORDINGS:
                        channelUri = AppContentUris.getDefaultChannelUri();
                        break;
                    case COLLECTION:
                        channelUri = AppContentUris.channelUri(collectionId.getCollectionId());
                        break;
                    case FILTER:
                        channelUri = AppContentUris.filterUri(collectionId.getFilterId());
                        break;
                    default:
                        throw new AssertionError();

                }
                builder.setAppLinkIntentUri(channelUri);

                // The provider returns the new row's URI, whose last path segment is parsed as the
                // channel id.
                long channelId = ContentUris.parseId(context.getContentResolver()
                        .insert(android.support.media.tv.TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues()));

                // Stored right after insertion, so a later add for the same CollectionId sees
                // hasChannel true and inserts nothing.
                ChannelPreferences.saveChannelId(context, collectionId, channelId);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_youtv);
                // Loads the drawable as a Bitmap and hands it with the new channel id to storeChannelLogo.
                android.support.media.tv.ChannelLogoUtils.storeChannelLogo(context, channelId, bitmap);

                // Example: a FILTER id of blockbuster gets the browsable request, while a FILTER
                // id of most-recordings or any collection id does not.
                if (collectionId.getType() == CollectionId.Type.FILTER && defaultFilterKey.equals(collectionId.getFilterId())) {
                    android.support.media.tv.TvContractCompat.requestChannelBrowsable(context, channelId);
                }

                // Registers a per-channel job that reacts to provider changes under this channel's
                // URI.
                TriggeredChannelUpdater.schedule(context, channelId);
                return channelId;
            }

            return null;
        }
    }

    public boolean isCollectionBrowsable(int collectionId) {
        long channelId = ChannelPreferences.getChannelIdForCollection(context, collectionId);
        // A stored value of -1 means there is no channel, which skips the provider query and
        // yields false.
        return channelId != -1 && ChannelQueries.isChannelBrowsable(context, channelId);
    }

    private Context getContext() {
        return context;
    }

    public boolean hasChannelForCollection(int collectionId) {
        // Wraps the number as a collection-type CollectionId so the lookup uses the
        // collection_or_filter key.
        return ChannelPreferences.hasChannel(context, CollectionId.create(collectionId));
    }
}
