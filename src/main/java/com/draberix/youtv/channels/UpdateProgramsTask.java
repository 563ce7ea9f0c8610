/*
 * Refreshes the preview programs shown on home-screen channels, on an AsyncTask worker thread. For
 * each channel id passed to execute, it reads the program-to-recording map stored by
 * ChannelPreferences. If the channel is browsable, it fetches recordings or filter broadcasts over
 * Retrofit and replaces the channel's programs. Otherwise it deletes the old programs and the
 * stored map. saveBroadcasts deletes the previous programs before inserting new ones into the TV
 * provider, then stores the new id map. A failed request is only logged and leaves the existing
 * programs in place.
 */
package com.draberix.youtv.channels;

import android.content.ContentUris;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.tv.PreviewProgram;
import android.support.media.tv.TvContractCompat;
import android.util.Log;

import com.draberix.youtv.App;
import com.draberix.youtv.api.FilterService;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.helpers.AppContentUris;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.CollectionId;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Recording;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateProgramsTask extends AsyncTask<Long, Void, Boolean> {
    private Context context;
    /**
     * ChannelManager used to delete provider programs by id, both for channels that are not
     * browsable and before a refresh inserts new programs.
     */
    private ChannelManager programCleaner;

    public UpdateProgramsTask(Context context) {
        this.context = context;
        this.programCleaner = new ChannelManager(this.context);
    }

    @Override
    protected Boolean doInBackground(Long... params) {
        // All work runs synchronously inside updatePrograms on the worker thread.
        return updatePrograms(params);
    }

    /**
     * Returns true in every case, including when no ids are given. Failures for a channel are only
     * logged, so the Boolean never reports an error. Channels are handled one after another in the
     * given order.
     */
    protected Boolean updatePrograms(Long... channelIds) {
        List<Long> channelIdList = Arrays.asList(channelIds);
        if (channelIdList.isEmpty()) {
            return true;
        }

        for (Long channelId : channelIdList) {
            // The stored map links provider program ids to recording ids from the last refresh. It
            // is the only record of which programs this task inserted for the channel.
            ProgramRecordingMap programRecordingMap = ChannelPreferences.getProgramMap(context, channelId);

            updateChannel(context, channelId, programRecordingMap);
        }

        return true;
    }

    private void updateChannel(Context context, long channelId, ProgramRecordingMap programRecordingMap) {
        Log.i("UpdateProgramsTask", "Updating programs for channel: " + channelId);

        Set<Long> programIds = programRecordingMap.getProgramIds();

        // A channel that is not browsable is not refetched. Its old programs and map are dropped,
        // and nothing happens when it had none.
        if (ChannelQueries.isChannelBrowsable(context, channelId)) {
            fetchPrograms(context, channelId, programIds);
        } else if (!programIds.isEmpty()) {
            programCleaner.removePrograms(programIds);

            ChannelPreferences.removeProgramMap(context, channelId);
        }
    }

    private void fetchPrograms(Context context, long channelId, Set<Long> previousProgramIds) {
        Call<Recording.Collection> call = null;
        // The stored collection picks the source: RECENT_RECORDINGS asks for 20 recent recordings,
        // COLLECTION asks for one collection's recordings, and FILTER asks for 15 broadcasts of a
        // filter.
        CollectionId collectionId = ChannelPreferences.getCollectionForChannel(context, channelId);

        RecordingService recordingService = ((App) context.getApplicationContext()).getRetrofit().create(RecordingService.class);

        // The FILTER branch runs and saves its own call, because its response type is
        // BroadcastsResponse. The other two branches only build call, which runs after the switch.
        // Any other type throws AssertionError.
        switch (collectionId.getType()) {
            case RECENT_RECORDINGS:
                call = recordingService.getRecentRecordings(20);
                break;
            case COLLECTION:
                call = recordingService.getRecordingsInCollection(collectionId.getCollectionId());
                break;
            case FILTER:
                FilterService filterService = ((App) context.getApplicationContext()).getRetrofit().create(FilterService.class);
                Call<BroadcastsResponse> broadcastsCall = filterService.getFilterBroadcasts(collectionId.getFilterId(), 15);

                try {
                    // execute() performs the request synchronously on this worker thread.
                    Response<BroadcastsResponse> response = broadcastsCall.execute();
                    if (response.isSuccessful()) {
                        saveBroadcasts(response.body().getBroadcasts(), context, channelId, previousProgramIds);
                    } else {
                        Log.w("UpdateProgramsTask", "Failed to load broadcasts for channel id: " + channelId);
                    }
                } catch (IOException e) {
                    Log.w("UpdateProgramsTask", "Failed to load broadcasts for channel id: " + channelId, e);
                }
                break;
            default:
                throw new AssertionError();
        }

        // call is non-null here because both non-FILTER branches assign it.
        if (collectionId.getType() != CollectionId.Type.FILTER) {
            try {
                Response<Recording.Collection> response = call.execute();
                if (response.isSuccessful()) {
                    saveBroadcasts(response.body().getRecorded(), context, channelId, previousProgramIds);
                } else {
                    Log.w("UpdateProgramsTask", "Failed to load broadcasts for channel id: " + channelId);
                }
            } catch (IOException e) {
                Log.w("UpdateProgramsTask", "Failed to load broadcasts for channel id: " + channelId, e);
            }
        }
    }

    private void saveBroadcasts(
            List<? extends Broadcast> fetchedBroadcasts,
            Context context,
            long channelId,
            Set<Long> previousProgramIds
    ) {
        // Old programs are deleted first, so a refresh replaces rather than appends. An empty
        // fetched list therefore clears the channel.
        programCleaner.removePrograms(previousProgramIds);

        int maxBroadcastNumber = 20;
        // At most 20 programs are inserted. For example, 35 fetched recordings are cut to the
        // first 20 in list order.
        List<? extends Broadcast> broadcasts = fetchedBroadcasts.size() > maxBroadcastNumber ? fetchedBroadcasts.subList(0, maxBroadcastNumber) : fetchedBroadcasts;
        ProgramRecordingMap newProgramRecordingMapping = new ProgramRecordingMap();

        for (Broadcast b : broadcasts) {
            PreviewProgram program = buildProgram(channelId, b);
            Uri programUri = context
                    .getContentResolver()
                    .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());

            // parseId reads the new row id from the returned content URI. The id is kept so the
            // next refresh can delete this program.
            long programId = ContentUris.parseId(programUri);

            newProgramRecordingMapping.putRecording(programId, b.getId());
        }

        // Replaces the previous map, so it matches the programs now in the provider.
        ChannelPreferences.saveProgramMap(context, channelId, newProgramRecordingMapping);
    }

    private PreviewProgram buildProgram(long channelId, Broadcast broadcast) {
        // The broadcast id serves as both content id and internal provider id. The intent URI
        // opens the recording with that id.
        String broadcastId = Integer.toString(broadcast.getId());

        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .setChannelId(channelId)
                .setInternalProviderId(broadcastId)
                .setContentId(broadcastId)
                .setType(TvContract.PreviewPrograms.TYPE_MOVIE)
                .setTitle(broadcast.getTitle())
                .setDescription(broadcast.getShortText())
                .setIntentUri(AppContentUris.recordingUri(broadcast.getId()));

        // Poster art comes from the image picked for width 960. Without one, the program has no
        // poster.
        Image image = broadcast.getImage(960);

        if (image != null) {
            builder.setPosterArtUri(Uri.parse(image.getUrl()));
        }

        return builder.build();
    }
}
