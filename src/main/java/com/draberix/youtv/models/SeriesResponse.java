/*
 * Wraps a list of series and returns the stored list itself.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class SeriesResponse
{
    private ArrayList<Series> series;

    public ArrayList<Series> getSeries()
    {
        return series;
    }
}
