/*
 * Extends a broadcast with recording state: status, archive flag, files, file errors, resume and
 * start times, and a viewable-until date. Collection splits its stored list into recorded entries,
 * latest end time first, and queued entries, earliest end time first. Each call builds a new list
 * and leaves the stored one untouched. Root wraps a single recording.
 */
package com.draberix.youtv.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Recording extends Broadcast
{
    private Date viewableTo;
    private Status status;
    private boolean archive;
    private ArrayList<BroadcastFile> files;
    private ArrayList<String> fileErrors;
    private int resumeTime;
    private int startTime;

    /**
     * Each constant maps from the lowercase JSON value given in its annotation.
     */
    public enum Status
    {
        @SerializedName("queued")
        QUEUED,
        @SerializedName("recorded")
        RECORDED,
        @SerializedName("archived")
        ARCHIVED,
        @SerializedName("failed")
        FAILED
    }

    public Date getViewableTo()
    {
        return viewableTo;
    }

    public boolean isQueued()
    {
        return status.equals(Status.QUEUED);
    }

    public boolean isArchive()
    {
        return archive;
    }

    /**
     * Sorts a shallow clone by resolution, highest first, so resolutions 480, 1080, 720 come back
     * as 1080, 720, 480 and the stored order never changes; returns null when no file list is set.
     */
    public ArrayList<BroadcastFile> getFiles()
    {
        if (files == null)
            return null;
        ArrayList<BroadcastFile> files = (ArrayList<BroadcastFile>) this.files.clone();
        Collections.sort(files, new Comparator<BroadcastFile>()
        {
            public int compare(BroadcastFile file1, BroadcastFile file2)
            {
                return file2.getResolution() - file1.getResolution();
            }
        });
        return files;
    }

    public ArrayList<String> getFileErrors()
    {
        return fileErrors;
    }

    public int getResumeTime()
    {
        return resumeTime;
    }

    /**
     * The only field in this class that has a setter.
     */
    public void setResumeTime(int time)
    {
        this.resumeTime = time;
    }

    public int getStartTime()
    {
        return startTime;
    }

    public Status getStatus()
    {
        return status;
    }

    public static class Collection
    {
        private ArrayList<Recording> recordings;

        /**
         * Returns the stored list itself, unfiltered and in its original order.
         */
        public ArrayList<Recording> getAll()
        {
            return recordings;
        }

        /**
         * Keeps the recordings that isRecorded accepts and orders them by getEndsAt descending, so
         * a recording that ends later is listed before one that ends earlier.
         */
        public ArrayList<Recording> getRecorded()
        {
            ArrayList<Recording> recorded = new ArrayList<Recording>();
            for (Recording recording : recordings)
            {
                if (recording.isRecorded())
                {
                    recorded.add(recording);
                }
            }

            Collections.sort(recorded, new Comparator<Broadcast>()
            {
                public int compare(Broadcast broadcast1, Broadcast broadcast2)
                {
                    return broadcast2.getEndsAt().compareTo(broadcast1.getEndsAt());
                }
            });

            return recorded;
        }

        /**
         * Keeps the recordings whose status is QUEUED and orders them by getEndsAt ascending, so
         * the one that ends soonest comes first.
         */
        public ArrayList<Recording> getQueued()
        {
            ArrayList<Recording> queued = new ArrayList<Recording>();
            for (Recording recording : recordings)
            {
                if (recording.isQueued())
                {
                    queued.add(recording);
                }
            }

            Collections.sort(queued, new Comparator<Broadcast>()
            {
                public int compare(Broadcast broadcast1, Broadcast broadcast2)
                {
                    return broadcast1.getEndsAt().compareTo(broadcast2.getEndsAt());
                }
            });

            return queued;
        }
    }

    public static class Root
    {
        private Recording recording;

        public Recording getRecording()
        {
            return recording;
        }
    }
}
