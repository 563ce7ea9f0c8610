/*
 * Holds the signed-in user's compact recordings fetched from the server, refreshing them
 * asynchronously through Retrofit once more than ten minutes have passed since the last request.
 * getRecordings and containsId run refreshIfExpired first, so callers may see the old list, or
 * null, until the enqueued response arrives and replaces it. The list is kept sorted by id so
 * indexOfId and containsId can binary-search it. addRecording and removeRecording change it only
 * after a successful fetch has set loaded. Each change to the list posts a RecordingsChangeEvent
 * on the app's bus.
 */
package com.draberix.youtv.cache;

import com.draberix.youtv.App;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.CompactRecording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompactRecordingCache {
    /**
     * Single shared instance; clearInstance drops it so the next getInstance call builds a fresh
     * cache.
     */
    private static CompactRecordingCache instance;
    /**
     * Static, so the App passed to whichever constructor ran last is the one every method uses.
     */
    private static App app;

    private ArrayList<CompactRecording> recordings;
    /**
     * Set when a request is sent, not when it returns, so a pending or failed fetch also holds off
     * another one for the cache duration.
     */
    private Date lastFetchedAt;
    private long cacheDurationMs = 10 * 60 * 1000;
    private boolean loaded = false;

    /**
     * Orders by ascending id, the same ordering the binary searches below assume.
     */
    private static Comparator<CompactRecording> idComparator = new Comparator<CompactRecording>() {
        @Override
        public int compare(CompactRecording o1, CompactRecording o2) {
            return o1.getId() - o2.getId();
        }
    };

    private CompactRecordingCache (App app) {
        this.app = app;
    }

    /**
     * The app argument matters only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static CompactRecordingCache getInstance(App app) {
        if (instance == null) {
            instance = new CompactRecordingCache(app);
        }
        return instance;
    }

    /**
     * Returns null when logged out or before the first response arrives, and otherwise the live
     * list, not a copy.
     */
    public ArrayList<CompactRecording> getRecordings() {
        refreshIfExpired();
        return recordings;
    }

    public void refreshIfExpired() {
        // Logging out discards the list but keeps lastFetchedAt, so after logging back in a fetch
        // happens only once the earlier ten-minute window has run out.
        if (!app.isLoggedIn()) {
            recordings = null;
        } else {
            // Example: a fetch stamped at 12:00:00 means a call at 12:09 does nothing, while a
            // call at 12:10:01 fetches again.
            if (lastFetchedAt == null || new Date().getTime() > lastFetchedAt.getTime() + cacheDurationMs) {
                fetchRecordings();
            }
        }
    }

    /**
     * Unlike refreshIfExpired, fetches whatever the age of the data, and does nothing when logged
     * out.
     */
    public void reload() {
        if (app.isLoggedIn()) {
            fetchRecordings();
        }
    }

    private void fetchRecordings() {
        lastFetchedAt = new Date();
        RecordingService recordingService = app.getRetrofit().create(RecordingService.class);
        Call<CompactRecording.Collection> call = recordingService.getCompactRecordings(true);
        // The callback runs later, so the list and loaded change only after this method has
        // returned.
        call.enqueue(new Callback<CompactRecording.Collection>() {
            @Override
            public void onResponse(Call<CompactRecording.Collection> call, Response<CompactRecording.Collection> response) {
                if (response.isSuccessful()) {
                    recordings = response.body().getCompactRecordings();
                    // sort in order to perform a binary search when looking for elements
                    Collections.sort(recordings, idComparator);
                    loaded = true;
                    postChangeEvent();
                } else {
                    // A non-success response keeps the previous list and shows an error toast, and
                    // lastFetchedAt still delays the next attempt.
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(Call<CompactRecording.Collection> call, Throwable t) {
                // Network failures are only logged; no event is posted and the old list stays.
                t.printStackTrace();
            }
        });
    }

    public void addRecording(CompactRecording recording) {
        // Skipped until a fetch has loaded the list, and skipped when the id is already present,
        // so duplicates never enter.
        if (loaded && indexOfId(recording.getId()) < 0) {
            recordings.add(recording);
            // keep recordings sorted in order to perform a binary search when looking for elements
            Collections.sort(recordings, idComparator);
            postChangeEvent();
        }
    }

    public void removeRecording(int id) {
        if (loaded) {
            // A negative search result means the id is absent, so nothing is removed and no event
            // is posted.
            int recordingIndex = indexOfId(id);
            if (recordingIndex >= 0) {
                recordings.remove(recordingIndex);
                postChangeEvent();
            }
        }
    }

    /**
     * Returns the id's position, or -(insertion point) - 1 when it is absent, as
     * Collections.binarySearch defines; the list must be non-null and sorted by id.
     */
    public int indexOfId(int id) {
        return Collections.binarySearch(recordings, id, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // binarySearch passes the list element first and the key second, which is the
                // order checked here.
                if (!(o1 instanceof CompactRecording && o2 instanceof Integer)) {
                    throw new IllegalArgumentException("1st parameter must be ArrayList<CompactRecording> and 2nd parameter must be Integer");
                }
                CompactRecording recording1 = (CompactRecording) o1;
                Integer id = (Integer) o2;
                return recording1.getId() - id;
            }
        });
    }

    /**
     * Goes through getRecordings, so it may start a refresh, and it answers false while no list is
     * held.
     */
    public boolean containsId(int id) {
        ArrayList<CompactRecording> recordings = getRecordings();
        return recordings != null && Collections.binarySearch(recordings, id, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                CompactRecording recording1 = (CompactRecording) o1;
                Integer id = (Integer) o2;
                return recording1.getId() - id;
            }
        }) >= 0;
    }

    /**
     * The next getInstance call then builds a cache with no list and no fetch time.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Listeners receive a RecordingsChangeEvent as the change signal.
     */
    private void postChangeEvent() {
        app.getBus().post(new RecordingsChangeEvent());
    }
}
