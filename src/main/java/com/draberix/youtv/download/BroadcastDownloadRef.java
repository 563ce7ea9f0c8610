package com.draberix.youtv.download;

import com.draberix.youtv.models.BroadcastDownload;

public class BroadcastDownloadRef
{
    private BroadcastDownload download;

    /**
     * Keeps the passed download reference unchanged; null is accepted.
     */
    public BroadcastDownloadRef(BroadcastDownload download)
    {
        this.download = download;
    }
}
