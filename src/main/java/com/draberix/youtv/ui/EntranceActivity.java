/*
 * Acts as the entry point for launcher deep links. It reads the intent's data URI, maps it through
 * AppContentUris to one of four actions, and forwards to the matching screen. Every action except
 * VIEW_FILTER first checks the application's login state and sends users who are not logged in to
 * LoginActivity instead. Collections and recordings are fetched from the server with Retrofit
 * before their screen opens, and a 404 or a missing collection removes the stale launcher entry.
 * Each destination is started for a result, and onActivityResult finishes this activity whatever
 * comes back.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.draberix.youtv.App;
import com.draberix.youtv.BaseApplication;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingCollectionService;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.PeriodicChannelUpdater;
import com.draberix.youtv.channels.WatchNextManager;
import com.draberix.youtv.helpers.AppContentUris;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastResponse;
import com.draberix.youtv.models.RecordingCollection;
import com.draberix.youtv.services.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EntranceActivity extends Activity {
    /**
     * Kinds of deep link a URI can name; AppContentUris.entranceTypeFromUri picks one and onCreate
     * switches over all four.
     */
    public enum EntranceAction {
        VIEW_COLLECTION,
        VIEW_RECENT_RECORDINGS,
        VIEW_RECORDING,
        VIEW_FILTER,
    }
    /**
     * Created in onCreate and used only when a requested collection is absent from the server's
     * list, to delete that collection's channel.
     */
    private ChannelManager channelManager;

    private static String TAG = EntranceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.channelManager = new ChannelManager(getApplicationContext());

        final Uri data = getIntent().getData();
        // The same URI is parsed again below for the collection id, recording id or last path
        // segment, depending on which action was chosen here.
        final EntranceAction action = AppContentUris.entranceTypeFromUri(data);

        // All actions other than VIEW_FILTER require authentication
        if (action != EntranceAction.VIEW_FILTER && !((BaseApplication) getApplicationContext()).isLoggedIn()) {
            launchLogin();
        } else {
            switch (action) {
                case VIEW_COLLECTION:
                    openCollection(AppContentUris.collectionIdFromUri(data).getCollectionId());
                    break;
                case VIEW_RECENT_RECORDINGS:
                    openRecentRecordings();
                    break;
                case VIEW_RECORDING:
                    openRecording(AppContentUris.recordingIdFromUri(data));
                    break;
                case VIEW_FILTER:
                    openFilter(AppContentUris.lastPathSegment(data));
                    break;
                default:
                    // Reached only if the enum gains a value that this switch does not handle.
                    throw new AssertionError("Unknown action: " + action);
            }
        }
    }

    /**
     * Request code 1 is used here and 2 for every destination below, but onActivityResult ignores
     * the code, so both lead to finish.
     */
    private void launchLogin() {
        // Page is not authenticated, redirect to login screen
        startActivityForResult(LoginActivity.intentFor(getApplicationContext()), 1);
    }

    /**
     * Any returning child (login, grid, main, details or collection) ends this activity whatever
     * the request or result code, so backing out of the opened screen does not leave this empty
     * activity behind.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    private void openFilter(String filterUrl) {
        // Looks up the path segment in the static defaultFilters map: first is the filter id
        // passed to the grid, second is a string resource used as the title.
        Pair<Integer, Integer> filterDef = ChannelManager.defaultFilters.get(filterUrl);
        String title = getResources().getString(filterDef.second);
        startActivityForResult(BroadcastsGridActivity.newFilterIntent(EntranceActivity.this, filterDef.first, title), 2);
    }

    private void openRecentRecordings() {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Fetches the broadcast by id asynchronously; the details screen opens only from the callback,
     * and every other path shows a message and finishes.
     */
    private void openRecording(final int recordingId) {
        ApiService service = ((App) getApplication()).getRetrofit().create(ApiService.class);
        Call<BroadcastResponse> request = service.getBroadcast(recordingId);
        request.enqueue(new Callback<BroadcastResponse>() {
            @Override
            public void onResponse(Call<BroadcastResponse> call, Response<BroadcastResponse> response) {
                if (response.isSuccessful()) {
                    final Broadcast broadcast = response.body().getBroadcast();
                    final Intent intent = BroadcastDetailsActivity.newIntent(EntranceActivity.this, broadcast);
                    startActivityForResult(intent, 2);
                } else {
                    // The recording no longer exists: drop it from watch next and refresh the channels
                    if (response.code() == 404) {
                        WatchNextManager.removeFromWatchNext(EntranceActivity.this, recordingId);
                        // The channel rebuild is scheduled at once rather than waiting for the
                        // next periodic run.
                        PeriodicChannelUpdater.scheduleImmediate(EntranceActivity.this);
                        Toast.makeText(EntranceActivity.this, EntranceActivity.this.getResources().getString(R.string.recording_not_found), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // Any other unsuccessful code, for example 500, is reported through the
                        // shared server-error toast, and watch next is left as it is.
                        Toasts.showServerError(EntranceActivity.this, response);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<BroadcastResponse> call, Throwable t) {
                // Transport failures such as lost connectivity arrive here, not in onResponse.
                Toasts.showNetworkError(EntranceActivity.this);
                finish();
            }
        });
    }

    /**
     * The whole collection list is loaded and then searched for the requested id.
     */
    private void openCollection(final int collectionId) {
        RecordingCollectionService service = ((App) getApplication()).getRetrofit().create(RecordingCollectionService.class);
        Call<RecordingCollection.Collection> request = service.getRecordingCollections();
        request.enqueue(new Callback<RecordingCollection.Collection>() {
            @Override
            public void onResponse(Call<RecordingCollection.Collection> call, Response<RecordingCollection.Collection> response) {
                if (response.isSuccessful()) {
                    RecordingCollection selectedCollection = null;

                    // The loop has no break, so if ids repeat, the last matching collection wins;
                    // an empty list leaves selectedCollection null and takes the not-found branch.
                    for (RecordingCollection collection : response.body().getRecordingCollections()) {
                        if (collection.getId() == collectionId) {
                            selectedCollection = collection;
                        }
                    }

                    if (selectedCollection != null) {
                        final Intent intent = CollectionActivity.createIntent(EntranceActivity.this, selectedCollection);
                        startActivityForResult(intent, 2);
                    } else {
                        // The collection is gone: remove its channel
                        EntranceActivity.this.channelManager.removeChannel(collectionId);
                        Toast.makeText(EntranceActivity.this, EntranceActivity.this.getResources().getString(R.string.channel_not_found), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toasts.showServerError(EntranceActivity.this, response);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<RecordingCollection.Collection> call, Throwable t) {
                Toasts.showNetworkError(EntranceActivity.this);
                finish();
            }
        });

    }
}
