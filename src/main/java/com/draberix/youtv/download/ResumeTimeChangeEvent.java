/*
 * Both ints are set only by the constructor and are only read through the getters, so a subscriber
 * gets the recording's id together with its resume time.
 */
package com.draberix.youtv.download;

/**
 * Posted when playback stored a new resume time, in seconds, for a recording.
 */
public class ResumeTimeChangeEvent
{
    private int recordingId;
    private int resumeTime;

    public ResumeTimeChangeEvent(int recordingId, int resumeTime)
    {
        this.recordingId = recordingId;
        this.resumeTime = resumeTime;
    }

    public int getRecordingId()
    {
        return recordingId;
    }

    public int getResumeTime()
    {
        return resumeTime;
    }
}
