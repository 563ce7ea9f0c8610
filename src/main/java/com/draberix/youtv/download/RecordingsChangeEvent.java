/*
 * An empty class, so an instance carries nothing beyond its type.
 */
package com.draberix.youtv.download;

public class RecordingsChangeEvent
{
}
