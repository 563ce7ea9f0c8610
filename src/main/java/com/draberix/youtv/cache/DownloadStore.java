/*
 * Persists the device's broadcast downloads as one JSON array in SharedPreferences under
 * "Broadcasts", with Gson converting to and from BroadcastDownload objects. Every public operation
 * rereads that JSON through getDownloads, which also purges entries without an end date and sorts
 * them latest-ending first. The add, remove and update methods then write the whole array back and
 * reset the inherited expiry. The synchronized methods share the instance lock, so their
 * read-modify-write sequences do not interleave within one instance.
 */
package com.draberix.youtv.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draberix.youtv.models.BroadcastDownload;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadStore extends ExpiringCache {
    private static DownloadStore instance;
    private SharedPreferences prefs;

    /**
     * Lazy singleton; the context given on the first call supplies the preferences for the life of
     * the instance.
     */
    public static DownloadStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadStore(context);
        }
        return instance;
    }

    public DownloadStore(Context context) {
        this.prefs = context.getSharedPreferences("com.draberix.youtv.device", Context.MODE_PRIVATE);
    }

    @Override
    public int getTtlSeconds() {
        return 60 * 60;
    }

    synchronized public ArrayList<BroadcastDownload> getDownloads() {
        Log.d("DownloadStore", "getDownloads");
        // The TypeToken carries the generic list type, so Gson builds BroadcastDownload elements
        // rather than plain maps.
        Type type = new TypeToken<ArrayList<BroadcastDownload>>(){}.getType();
        Gson gson = new Gson();
        // A missing key falls back to "[]", which gives an empty list.
        ArrayList<BroadcastDownload> broadcastDownloads = gson.fromJson(prefs.getString("Broadcasts", "[]"), type);

        boolean removedInvalid = false;
        // Walks backwards so removing index i does not shift entries not yet checked.
        for (int i = broadcastDownloads.size() - 1; i >= 0; i--) {
            if (broadcastDownloads.get(i).getEndsAt() == null) {
                broadcastDownloads.remove(i);
                removedInvalid = true;
            }
        }
        // Writes back only when something was dropped, so a plain read leaves storage alone.
        if (removedInvalid) {
            // drop downloads without an end date from the store as well
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Broadcasts", gson.toJson(broadcastDownloads));
            editor.apply();
            resetExpiry();
        }

        // Latest end time first; getBroadcast returns the download itself, so this compares each
        // entry's own endsAt, which the loop above has made non-null.
        Collections.sort(broadcastDownloads, new Comparator<BroadcastDownload>() {
            @Override
            public int compare(BroadcastDownload o1, BroadcastDownload o2) {
                return o2.getBroadcast().getEndsAt().compareTo(o1.getBroadcast().getEndsAt());
            }
        });

        return broadcastDownloads;
    }

    /**
     * Appends without checking for an existing id, so the same broadcast can be stored twice.
     */
    synchronized public void addDownload(BroadcastDownload broadcastDownload) {
        Log.d("DownloadStore", "addDownload");
        ArrayList<BroadcastDownload> broadcasts = getDownloads();
        broadcasts.add(broadcastDownload);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Broadcasts", new Gson().toJson(broadcasts));
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so the next getDownloads reads it.
        editor.apply();
        resetExpiry();
    }

    /**
     * Rebuilds the list without every entry whose id matches; an unknown id rewrites the same
     * list.
     */
    synchronized public void removeDownload(int id) {
        Log.d("DownloadStore", "removeDownload");
        ArrayList<BroadcastDownload> broadcastDownloads = new ArrayList<>();
        for (BroadcastDownload broadcastDownload : getDownloads()) {
            if (broadcastDownload.getId() != id) {
                broadcastDownloads.add(broadcastDownload);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Broadcasts", new Gson().toJson(broadcastDownloads));
        editor.apply();
        resetExpiry();
    }

    /**
     * Swaps in the given object for each entry with the same id; when none matches, nothing is
     * added.
     */
    synchronized public void updateDownload(BroadcastDownload targetBroadcastDownload) {
        Log.d("DownloadStore", "updateDownload");
        ArrayList<BroadcastDownload> broadcastDownloads = new ArrayList<>();
        for (BroadcastDownload broadcastDownload : getDownloads()) {
            if (broadcastDownload.getId() == targetBroadcastDownload.getId()) {
              broadcastDownloads.add(targetBroadcastDownload);
            } else {
              broadcastDownloads.add(broadcastDownload);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Broadcasts", new Gson().toJson(broadcastDownloads));
        editor.apply();
        resetExpiry();
    }

    /**
     * Matches on downloadId, the value given to the BroadcastDownload constructor, not the
     * broadcast id, and returns the first hit in end-time order or null.
     */
    public BroadcastDownload getDownloadById(long downloadId) {
        Log.d("DownloadStore", "getDownloadById");
        for (BroadcastDownload broadcastDownload : getDownloads()) {
            if (broadcastDownload.getDownloadId() == downloadId) {
                return broadcastDownload;
            }
        }
        return null;
    }
}
