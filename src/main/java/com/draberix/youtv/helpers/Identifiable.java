/*
 * Exposes an int id. ObjectListAdapter uses it to give its items stable ids.
 */
package com.draberix.youtv.helpers;

public interface Identifiable {
    int getId();
}
