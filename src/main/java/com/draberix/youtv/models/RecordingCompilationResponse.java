/*
 * Wraps the list of recording compilations and returns it unchanged through getCompilations.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class RecordingCompilationResponse
{
    private ArrayList<RecordingCompilation> recordingCompilations;

    public ArrayList<RecordingCompilation> getCompilations()
    {
        return recordingCompilations;
    }
}
