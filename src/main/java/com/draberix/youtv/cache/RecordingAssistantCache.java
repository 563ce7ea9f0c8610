/*
 * Caches the user's recording assistants from the server and refetches them asynchronously through
 * Retrofit when ten minutes have passed since the last request. Each change to the list posts an
 * AssistantsChangeEvent. Lookups match an assistant by type and uid. The add and remove methods
 * edit the local list and ask CompactRecordingCache to reload. Each lookup or edit first calls
 * refreshIfExpired, so a response that arrives later can replace local edits with the server's
 * list.
 */
package com.draberix.youtv.cache;

import com.draberix.youtv.App;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.download.AssistantsChangeEvent;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.RecordingAssistant;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordingAssistantCache {
    private static RecordingAssistantCache instance;
    /**
     * Static, so the App given to the last constructed instance is the one every method uses.
     */
    private static App app;

    private ArrayList<RecordingAssistant> assistants;
    /**
     * Stamped when a request is sent, so a pending or failed request also counts toward the
     * ten-minute window.
     */
    private Date lastFetchedAt;
    private long cacheDurationMs = 10 * 60 * 1000;

    private RecordingAssistantCache (App app) {
        this.app = app;
    }

    public static RecordingAssistantCache getInstance(App app) {
        if (instance == null) {
            instance = new RecordingAssistantCache(app);
        }
        return instance;
    }

    public void refreshIfExpired() {
        if (!app.isLoggedIn()) {
            assistants = null;
        } else {
            // A stamp at time t means no new fetch until more than t plus 600000 ms has passed.
            if (lastFetchedAt == null || new Date().getTime() > lastFetchedAt.getTime() + cacheDurationMs) {
                fetchAssistants();
            }
        }
    }

    private void fetchAssistants() {
        lastFetchedAt = new Date();
        RecordingAssistantService recordingAssistantService = app.getRetrofit().create(RecordingAssistantService.class);
        Call<RecordingAssistant.Collection> call = recordingAssistantService.getRecordingAssistants();
        call.enqueue(new Callback<RecordingAssistant.Collection>() {
            @Override
            public void onResponse(Call<RecordingAssistant.Collection> call, Response<RecordingAssistant.Collection> response) {
                if (response.isSuccessful()) {
                    assistants = response.body().getRecordingAssistants();
                    postChangeEvent();
                } else {
                    // A non-success response leaves the old list and shows an error toast.
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(Call<RecordingAssistant.Collection> call, Throwable t) {
                // Failures are only logged; the list and the bus are untouched.
                t.printStackTrace();
            }
        });
    }

    /**
     * Linear scan returning the first assistant whose type matches and whose uid equals the
     * keyword, or null when none matches or no list is held.
     */
    public RecordingAssistant findAssistant(String type, String keyword) {
        refreshIfExpired();
        if (assistants != null) {
            for (RecordingAssistant assistant : assistants) {
                if (assistant.getType().equals(type) && assistant.getUid().equals(keyword)) {
                    return assistant;
                }
            }
        }
        return null;
    }

    public void addAssistant(RecordingAssistant assistant) {
        refreshIfExpired();
        // A null list, when logged out or not yet fetched, drops the add; an existing type and uid
        // pair blocks a duplicate.
        if (assistants != null && findAssistant(assistant.getType(), assistant.getUid()) == null) {
            assistants.add(assistant);
            CompactRecordingCache.getInstance(app).reload();
            postChangeEvent();
        }
    }

    public void removeAssistant(String type, String keyword) {
        // Looks up the stored object first, so removal works on the instance held in the list.
        RecordingAssistant assistant = findAssistant(type, keyword);
        if (assistant != null) {
            removeAssistant(assistant);
        }
    }

    /**
     * List.remove matches with equals; an assistant not in the list leaves it unchanged, but an
     * event is still posted.
     */
    public void removeAssistant(RecordingAssistant assistant) {
        refreshIfExpired();
        if (assistants != null) {
            CompactRecordingCache.getInstance(app).reload();
            assistants.remove(assistant);
            postChangeEvent();
        }
    }

    /**
     * Removes only the first assistant with the id; the loop stops right after, since iterating on
     * after removing from the list would throw ConcurrentModificationException.
     */
    public void removeAssistantById(int id) {
        refreshIfExpired();
        if (assistants != null) {
            CompactRecordingCache.getInstance(app).reload();
            for (RecordingAssistant assistant : assistants) {
                if (assistant.getId() == id) {
                    assistants.remove(assistant);
                    postChangeEvent();
                    break;
                }
            }
        }
    }

    /**
     * Fetches whenever logged in; when logged out it clears the list and posts an event at once,
     * so listeners see the cleared list.
     */
    public void reload() {
        if (app.isLoggedIn()) {
            fetchAssistants();
        } else {
            assistants = null;
            postChangeEvent();
        }
    }

    /**
     * Listeners receive an AssistantsChangeEvent as the change signal.
     */
    private void postChangeEvent() {
        app.getBus().post(new AssistantsChangeEvent());
    }
}
