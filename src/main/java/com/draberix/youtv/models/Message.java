/*
 * Wraps a single message string that has a getter and no setter.
 */
package com.draberix.youtv.models;

public class Message
{
    private String message;

    public String getMessage()
    {
        return message;
    }
}
