/*
 * Handles DownloadManager completion broadcasts by looking up the stored download with the
 * broadcast's download id, marking it downloaded, saving it and posting a completion event;
 * broadcasts for ids the store does not know are ignored.
 */
package com.draberix.youtv.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draberix.youtv.App;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.download.DownloadCompleteEvent;
import com.draberix.youtv.models.BroadcastDownload;

public class DownloadCompleteListener extends BroadcastReceiver {

    public DownloadCompleteListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadStore downloadStore = DownloadStore.getInstance(context);

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        BroadcastDownload download = downloadStore.getDownloadById(downloadId);

        if (download != null) {
            download.setStatus(BroadcastDownload.Status.DOWNLOADED);
            // The store is saved before the event is posted, so event listeners that read the
            // store see the new status.
            downloadStore.updateDownload(download);
            ((App) context.getApplicationContext()).getEventBus().post(new DownloadCompleteEvent(download));
        }
    }
}
