/*
 * Pairs an average with a count, both held as float and set only in the constructor.
 */
package com.draberix.youtv.models;

public class Rating
{
    private float average;
    private float count;

    public Rating(float average, float count)
    {
        this.average = average;
        this.count = count;
    }

    public float getAverage()
    {
        return average;
    }

    public float getCount()
    {
        return count;
    }
}
