/*
 * Refreshes the app's TV channel data for a broadcast. It removes the broadcast from Watch Next
 * and then asks for an immediate channel update. Both steps run only on API 26 (O) and up; on
 * older devices the method does nothing.
 */
package com.draberix.youtv.helpers;

import android.content.Context;
import android.os.Build;

import com.draberix.youtv.channels.PeriodicChannelUpdater;
import com.draberix.youtv.channels.WatchNextManager;

public class ChannelSyncScheduler {
    public void schedulePeriodicUpdates(Context context, int broadcastId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WatchNextManager.removeFromWatchNext(context, broadcastId);
            PeriodicChannelUpdater.scheduleImmediate(context);
        }
    }
}
