package com.draberix.youtv.helpers;

import android.content.Context;
import android.os.Build;

import com.draberix.youtv.channels.WatchNextManager;
import com.draberix.youtv.models.Recording;

public class RecordingScheduler {
    /**
     * Only updates Watch Next on API 26 and up. position and duration are passed through
     * unchanged, in the caller's units.
     */
    public void updateWatchNext(Context context, Recording recording, long position, long duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WatchNextManager.updateWatchNext(context, recording, position, duration);
        }
    }

    public void removeFromWatchNext(Context context, Recording recording) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WatchNextManager.removeFromWatchNext(context, recording.getId());
        }
    }
}
