package com.draberix.youtv.helpers;

import android.content.Context;
import android.os.Build;

import com.draberix.youtv.channels.WatchNextManager;
import com.draberix.youtv.models.Recording;

public class RecordingScheduler {
    /**
     * Only updates Watch Next on API 26 and up. duration and position are passed through
     * unchanged, in the caller's units.
     */
    public void scheduleRecordingJob(Context context, Recording recording, long duration, long position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WatchNextManager.updateWatchNext(context, recording, duration, position);
        }
    }

    public void removeRecordingJob(Context context, Recording recording) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WatchNextManager.removeFromWatchNext(context, recording.getId());
        }
    }
}
