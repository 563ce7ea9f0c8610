/*
 * Fetches the first five broadcasts of the blockbuster filter with a blocking API call on the
 * IntentService worker thread, and posts each as a recommendation notification whose tap opens the
 * broadcast's detail screen. A failed fetch or an empty list leaves existing notifications
 * untouched.
 */
package com.draberix.youtv.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.draberix.youtv.App;
import com.draberix.youtv.helpers.ImageSelector;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.ui.BroadcastDetailsActivity;
import com.draberix.youtv.widget.RecommendationBuilder;

import java.io.IOException;

import retrofit2.Call;

/**
 * Service which fetches available {@link Broadcast}s and posts TV Recommendations to the
 * recommendations row.
 */
public class UpdateRecommendationsService extends IntentService {
    private App app;
    private NotificationManager notificationManager;

    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.app = (App) this.getApplication();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private BroadcastsResponse fetchRecommendations() {
        Call<BroadcastsResponse> broadcastResponseCall = this.app.getApi().getFilterBroadcastsPaged("blockbuster", 5);

        // Stays null on an IOException or an unsuccessful response, which onHandleIntent treats as
        // nothing to post.
        BroadcastsResponse broadcastsResponse = null;
        try {
            broadcastsResponse = broadcastResponseCall.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return broadcastsResponse;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BroadcastsResponse response = this.fetchRecommendations();

        if (response == null) {
            return;
        }

        try {
            int count = 0;
            int maxCount = 5;

            RecommendationBuilder builder = new RecommendationBuilder().setContext(this.getApplicationContext());

            for (Broadcast broadcast : response.getBroadcasts()) {
                // Priority falls from 5 for the first broadcast to 1 for the fifth, which keeps
                // the server's order in the row.
                builder.setPriority(maxCount - count)
                        .setTitle(broadcast.getTitle())
                        .setText(broadcast.getMediumSubtitle())
                        .setImageUrl(ImageSelector.pickClosestImage(broadcast.getImage(), 360).getUrl())
                        .setContentIntent(this.buildContentIntent(broadcast))
                        .build();

                // Notification ids run from 1 to 5, so each update replaces the previous round's
                // notification at the same position.
                notificationManager.notify(count + 1, builder.build());

                // Stops after five even if the response holds more.
                if (++count >= maxCount) {
                    break;
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop; notifications posted before it remain.
            Log.e("UpdateRecommendations", "Unable to update recommendation", e);
        }
    }

    private PendingIntent buildContentIntent(Broadcast broadcast) {
        Intent intent = BroadcastDetailsActivity.newIntent(this, broadcast);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parent stack makes Back from the detail screen go to its declared parent activity.
        stackBuilder.addParentStack(BroadcastDetailsActivity.class);
        stackBuilder.addNextIntent(intent);

        // A distinct action per broadcast id keeps the pending intents from being treated as
        // equal; they share request code 0, so FLAG_UPDATE_CURRENT would otherwise overwrite one
        // broadcast's extras with another's.
        intent.setAction(Long.toString(broadcast.getId()));

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
