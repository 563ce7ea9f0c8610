/*
 * Holds just a recording's id and status, with a nested Collection whose list nothing here
 * assigns, so getCompactRecordings returns null until the field is filled from outside.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class CompactRecording
{
    private int id;
    private Recording.Status status;

    public CompactRecording(int id, Recording.Status status)
    {
        this.id = id;
        this.status = status;
    }

    public int getId()
    {
        return id;
    }

    public static class Collection
    {
        private ArrayList<CompactRecording> recordings;

        public ArrayList<CompactRecording> getCompactRecordings()
        {
            return recordings;
        }
    }
}
