/*
 * Builds the rating prompt that AppPrompts shows once its counter reaches 5. Each choice writes
 * RATING_COUNTER back through AppPrompts.setRatingCounter: rating or declining stores -1, which
 * stops the counting and the dialog. Remind-later, and cancelling by tapping outside the dialog,
 * store 0 so counting starts over.
 */
package com.draberix.youtv.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

public class RatingDialog {
    public static AlertDialog createRatingDialog(final Context context) {
        return new AlertDialog.Builder(context)
            .setTitle(R.string.rating_title)
            .setMessage(R.string.rating_message)
            .setNegativeButton(R.string.rating_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    declineRating(context);
                }
            })
            .setNeutralButton(R.string.rating_remind_me_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    remindLater(context);
                }
            })
            .setPositiveButton(R.string.rating_rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rateApp(context);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() { // tapped outside the alert -> "remind me later"
                @Override
                public void onCancel(DialogInterface dialog) {
                    remindLater(context);
                }
            }).create();
    }

    private static void rateApp(Context context) {
        // The store page opens only when App.getStore() is amazon. For any other value no activity
        // starts, yet the counter is still set to -1 below.
        if (App.getStore().equals("amazon")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.draberix.youtv"));

            // The context may not be an Activity, and starting an activity from one that is not
            // needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        AppPrompts.setRatingCounter(context, -1);
    }

    private static void remindLater(Context context) {
        // Resetting to 0 means five more increments must happen before the dialog appears again.
        AppPrompts.setRatingCounter(context, 0);
    }

    private static void declineRating(Context context) {
        AppPrompts.setRatingCounter(context, -1);
    }
}
