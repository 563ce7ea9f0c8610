/*
 * Carries one BroadcastDownload reference, which only the constructor sets.
 */
package com.draberix.youtv.download;

import com.draberix.youtv.models.BroadcastDownload;

public class DownloadStartedEvent
{
    private BroadcastDownload download;

    /**
     * Keeps the passed download reference unchanged; null is accepted.
     */
    public DownloadStartedEvent(BroadcastDownload download)
    {
        this.download = download;
    }
}
