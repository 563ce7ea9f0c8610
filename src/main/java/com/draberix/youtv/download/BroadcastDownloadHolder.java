package com.draberix.youtv.download;

import com.draberix.youtv.models.BroadcastDownload;

public class BroadcastDownloadHolder
{
    private BroadcastDownload download;

    /**
     * Stores the given download reference as is, with no null check or copy.
     */
    public BroadcastDownloadHolder(BroadcastDownload download)
    {
        this.download = download;
    }


}
