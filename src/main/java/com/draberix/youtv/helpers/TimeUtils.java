/*
 * Holds static helpers for converting dp to pixels, telling whether a Calendar falls on today,
 * yesterday or tomorrow, and formatting a duration in seconds as a clock string.
 */
package com.draberix.youtv.helpers;

import android.content.Context;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static int dpToPx(Context context, int dp) {
        // The dp value is scaled by the display density and rounded to the nearest pixel. At
        // density 1.5, 7dp is 10.5, which rounds to 11 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static boolean isToday(Calendar calendarDate) {
        Calendar now = Calendar.getInstance();
        // Two calendars match when their year and day-of-year are equal. Each value is read in the
        // calendar's own time zone.
        return now.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) &&
               now.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR);

    }

    public static boolean isYesterday(Calendar calendarDate){
        Calendar now = Calendar.getInstance();
        // Calendar.add rolls over the year, so on 1 January yesterday is day 365 or 366 of the
        // year before, and the year check still matches.
        now.add(Calendar.DATE, -1);

        return now.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR);

    }

    public static boolean isTomorrow(Calendar calendarDate){
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 1);

        return now.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDuration(long duration) {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // A fixed locale keeps the digits ASCII whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.UK);

        // Duration is in seconds. From one hour up, the hour field is added: 125 gives 02:05 and
        // 3725 gives 01:02:05. HH counts within a day, so 90000 seconds shows as 01:00:00.
        if (duration >= 3600){
            formatter = new SimpleDateFormat("HH:mm:ss", Locale.UK);
        }

        // Formatting in UTC treats the millisecond value as elapsed time, so the local zone offset
        // adds no hours.
        formatter.setTimeZone(utcTimeZone);
        return formatter.format(new Date(duration*1000));
    }
}
