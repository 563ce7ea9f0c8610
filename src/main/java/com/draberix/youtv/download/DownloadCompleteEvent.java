/*
 * Holds one BroadcastDownload reference, set once by the constructor and never reassigned inside
 * the class.
 */
package com.draberix.youtv.download;

import com.draberix.youtv.models.BroadcastDownload;

public class DownloadCompleteEvent
{
    private BroadcastDownload download;

    /**
     * Stores the given download reference as is, with no null check or copy.
     */
    public DownloadCompleteEvent(BroadcastDownload download)
    {
        this.download = download;
    }


}
