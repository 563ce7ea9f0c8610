/*
 * Stand-in for Crashlytics, a crash-reporting service that is not served here: it writes what it
 * would report to the Android log instead.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Logs a message that would otherwise be attached to the next crash report.
     *
     * @param priority an android.util.Log priority, such as Log.ERROR
     * @param tag      the tag of the message
     * @param msg      the message
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
