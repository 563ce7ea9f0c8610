/*
 * Extends a broadcast with the data of a local download: the chosen file, a status, a start time
 * and a download id. The constructor copies the broadcast's fields through the Broadcast
 * constructor, so the object itself serves as its broadcast and is stored as a single JSON object.
 */
package com.draberix.youtv.models;

import java.util.Date;

public class BroadcastDownload extends Broadcast {
    private BroadcastFile file;
    private BroadcastDownload.Status status;
    private Date startedAt;
    private long downloadId;

    public enum Status {
        DOWNLOADING,
        DOWNLOADED;
    }

    public BroadcastDownload(Broadcast broadcast, BroadcastFile file, long downloadId) {
        super(broadcast.getId(), broadcast.getTitle(), broadcast.getSubtitle(), broadcast.getLongText(), broadcast.getShortText(),
                broadcast.getImage(), broadcast.getChannelName(), broadcast.getStartsAt(), broadcast.getEndsAt(), broadcast.getSeriesSeason(),
                broadcast.getSeriesNumber(), broadcast.isRecorded(), broadcast.getSeriesId());
        this.file = file;
        // Each new download starts as DOWNLOADING; setStatus moves it on.
        this.status = BroadcastDownload.Status.DOWNLOADING;
        this.startedAt = new Date();
        this.downloadId = downloadId;
    }

    public Broadcast getBroadcast() {
        // Returns this object, since the broadcast data lives in the inherited fields.
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public BroadcastFile getFile() {
        return file;
    }

    public void setFile(BroadcastFile file) {
        this.file = file;
    }
}
