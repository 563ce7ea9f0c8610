/*
 * Keeps one-time and periodic user prompts in a private SharedPreferences file shared by all the
 * methods here. A FirstRecording flag gates the first-recording dialog. RATING_COUNTER drives the
 * rating dialog: incrementRatingCounter raises it, showRatingDialogIfNeeded reads it, and
 * setRatingCounter lets RatingDialog reset it to 0 or stop it with -1.
 */
package com.draberix.youtv.helpers;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.draberix.youtv.R;
import com.draberix.youtv.ui.FirstRecordDialog;

import java.util.Calendar;
import java.util.Date;

public class AppPrompts {
    public static void showFirstRecordingDialog(FragmentManager fragmentManager, final Context context, final Date broadcastDate) {
        final SharedPreferences preferences = getPreferences(context);
        // The flag is written only on a positive click, so dismissing the dialog any other way
        // lets it appear again on the next recording.
        if (!preferences.getBoolean("FirstRecording", false)){
            Calendar maxSchedulableCal = Calendar.getInstance();
            maxSchedulableCal.setTime(new Date());
            // The cutoff is seven days from now. A broadcast eight days ahead is after it and gets
            // the future text; one three days ahead gets the normal text.
            maxSchedulableCal.add(Calendar.DATE, 7);

            int description = broadcastDate.after(maxSchedulableCal.getTime()) ?
                    R.string.broadcast_detail_first_recording_description_future :
                    R.string.broadcast_detail_first_recording_description;

            // The time span is measured from the current time, such as in 3 days.
            CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(broadcastDate.getTime());
            FirstRecordDialog dialog = FirstRecordDialog.newInstance(context.getString(description, relativeTimeSpanString));
            dialog.show(fragmentManager, "first-recording");

            dialog.setListener(new FirstRecordDialog.OnPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    preferences.edit().putBoolean("FirstRecording", true).apply();
                }
            });
        }
    }

    public static void incrementRatingCounter(Context context){
        SharedPreferences preferences = getPreferences(context);
        // An absent counter reads as 0, so a fresh install starts counting from zero.
        int counter = preferences.getInt("RATING_COUNTER", 0);
        // The value -1 is written by RatingDialog when the user rates or declines. Returning here
        // keeps it from ever climbing back toward the threshold.
        if (counter == -1) // this means rating is not necessary
            return;

        // The pre-increment stores the new value, so a stored 4 becomes 5.
        preferences.edit().putInt("RATING_COUNTER", ++counter).apply();
    }

    public static void showRatingDialogIfNeeded(Context context) {
        SharedPreferences preferences = getPreferences(context);
        int counter = preferences.getInt("RATING_COUNTER", 0);

        // The dialog appears once the counter reaches 5 and keeps appearing on each call until a
        // dialog button or a cancel resets it. A value of -1 never passes this check.
        if (counter >= 5) {
            RatingDialog.createRatingDialog(context).show();
        }

    }

    public static void setRatingCounter(Context context, int value){
        getPreferences(context).edit().putInt("RATING_COUNTER", value).apply();
    }

    /**
     * Every preference read or written in this class goes through this one private file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.draberix.youtv.device", Context.MODE_PRIVATE);
    }
}
