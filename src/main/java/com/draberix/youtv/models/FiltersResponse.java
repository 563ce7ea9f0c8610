/*
 * Wraps a list of filters and returns the stored list itself.
 */
package com.draberix.youtv.models;

import java.util.ArrayList;

public class FiltersResponse
{
    private ArrayList<Filter> filters;

    public ArrayList<Filter> getFilters()
    {
        return filters;
    }
}
