/*
 * Robolectric tests, on a landscape TV configuration, of two features: the recommendation
 * notifications that a launcher start brings on devices before Android O, and the rating prompt
 * driven by a counter in the com.draberix.youtv.device preferences. StandIn provides the server
 * the app talks to and the JSON that the assertions compare with, and Screens provides the app,
 * the waiting and the text helpers. beforeO lowers SDK_INT inside a single test, and tearDown
 * restores it after every test.
 */
package com.draberix.youtv;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.pendingJobs;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.services.UpdateRecommendationsService;
import com.draberix.youtv.ui.BroadcastDetailsActivity;
import com.draberix.youtv.ui.MainActivity;
import com.draberix.youtv.ui.PlaybackActivity;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * The recommendations row before Android O, and the rating prompt that counted playbacks bring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RecommendationsAndRatingTest {
    /**
     * As a rule, StandIn is set up and torn down around each test; its server() is what
     * failedFetchRecommendsNothing stops.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private final App app = app();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The rating counter lives in this separate preferences file, not in the default file that App
     * uses.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.draberix.youtv.device", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Must come before MainActivity starts or a log-in runs, since both reach the TV provider.
        Screens.tvProvider();
    }

    @After
    public void tearDown() {
        // Restores the SDK level whatever a test set, so beforeO can't carry over into a later
        // test in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    /**
     * The app's own branches for a device before Android O, on the SDK 35 runtime that
     * Robolectric runs on every machine.
     */
    private static void beforeO() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    }

    @Test
    public void launcherStartRecommendsTheBlockbustersWhichOpenTheirDetails() {
        beforeO();
        Robolectric.buildService(UpdateRecommendationsService.class, launch()).create().startCommand(0, 1);
        // Before O the service must post notifications rather than schedule channel jobs, so no
        // job may be pending.
        assertTrue("no channel jobs before O", pendingJobs().isEmpty());
        // The fetch asks for per_page=5, so five notifications mean that every blockbuster was
        // posted.
        StandIn.idleUntil(() -> shadowOf(notifications).size() == 5);

        JsonArray blockbusters = standIn.json("api/v2/filters/blockbuster/broadcasts.json?per_page=5").getAsJsonArray("broadcasts");
        for (int i = 0; i < 5; i++) {
            // Notification ids start at 1, so broadcast i of the answer must be notification i +
            // 1, in the answer's order.
            Notification recommendation = shadowOf(notifications).getNotification(i + 1);
            assertEquals(blockbusters.get(i).getAsJsonObject().get("title").getAsString(),
                    recommendation.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Notification.CATEGORY_RECOMMENDATION, recommendation.category);
            assertNotNull("the broadcast's image", recommendation.getLargeIcon());
            // The saved intent is what a click would start; it carries the whole Broadcast as a
            // Serializable extra keyed Broadcast.
            Intent opens = shadowOf(recommendation.contentIntent).getSavedIntent();
            assertEquals(blockbusters.get(i).getAsJsonObject().get("id").getAsInt(),
                    ((Broadcast) opens.getSerializableExtra("Broadcast")).getId());
        }
        // Starting the details screen from the first notification's intent checks that its extra
        // alone is enough to show that broadcast.
        BroadcastDetailsActivity details = Robolectric.buildActivity(BroadcastDetailsActivity.class,
                shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent()).setup().get();
        String title = blockbusters.get(0).getAsJsonObject().get("title").getAsString();
        StandIn.idleUntil(() -> texts(details).contains(title));
    }

    @Test
    public void failedFetchRecommendsNothing() {
        beforeO();
        Intent service = launch();
        // Stopping the server before the service is built makes the service's fetch fail.
        standIn.server().stop();
        UpdateRecommendationsService recommendations =
                Robolectric.buildService(UpdateRecommendationsService.class, service).create().startCommand(0, 1).get();
        // Start id 1 was passed to startCommand; once the service stops itself with that id, no
        // notification can still come.
        StandIn.idleUntil(() -> shadowOf(recommendations).getStopSelfId() == 1);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theFifthPlaybackBringsThePromptAndLaterStartsTheCountAgain() throws Exception {
        // The recording fetch below and the playback need a logged-in user.
        standIn.logIn("anna@example.org");
        // Four earlier playbacks, so the one below is the fifth.
        prefs.edit().putInt("RATING_COUNTER", 4).commit();
        // Fetched synchronously through the app's own Retrofit, so the stored token goes along as
        // the Authorization header.
        Recording recording = app.getRetrofit().create(RecordingService.class).getRecording(41301).execute().body().getRecording();
        // Opened and then paused; this playback brings the counter to its limit, and the details
        // screen opened next shows the prompt.
        StandIn.open(PlaybackActivity.class,
                PlaybackActivity.createIntent(app, recording, new BroadcastFiles(recording.getFiles()), 0)).pause();

        ActivityController<BroadcastDetailsActivity> details = details();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rating_title), shadowOf(prompt).getTitle().toString());
        assertEquals(app.getString(R.string.rating_message), shadowOf(prompt).getMessage().toString());
        // Remind me later resets the counter to 0; the default of 99 in the check below would
        // expose a removed key.
        press(prompt, AlertDialog.BUTTON_NEUTRAL, R.string.rating_remind_me_later);
        assertEquals(0, prefs.getInt("RATING_COUNTER", 99));
        ShadowAlertDialog.reset();
        // Pausing and resuming the same screen with the counter at 0 must not show the prompt
        // again.
        details.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void neverAndRateNowEndThePromptAndOnlyAnAmazonInstallOpensItsStorePage() {
        // A counter already at 5 makes the details screen show the prompt right away, with no
        // playback.
        prefs.edit().putInt("RATING_COUNTER", 5).commit();
        details();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE, R.string.rating_no_thanks);
        // No thanks stores -1, which ends the prompt.
        assertEquals(-1, prefs.getInt("RATING_COUNTER", 99));

        // With the Amazon store package as installer, App.getStore reports amazon.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        prefs.edit().putInt("RATING_COUNTER", 5).commit();
        ActivityController<BroadcastDetailsActivity> amazon = details();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, R.string.rating_rate_now);
        Intent store = shadowOf(amazon.get()).getNextStartedActivity();
        // Rate now on an Amazon install opens that store's page for the app's package.
        assertEquals(Intent.ACTION_VIEW + " amzn://apps/android?p=com.draberix.youtv", store.getAction() + " " + store.getDataString());
        assertEquals(-1, prefs.getInt("RATING_COUNTER", 99));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        prefs.edit().putInt("RATING_COUNTER", 5).commit();
        ActivityController<BroadcastDetailsActivity> google = details();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, R.string.rating_rate_now);
        // On a Google Play install, Rate now starts no activity, yet it still stores -1.
        assertNull(shadowOf(google.get()).getNextStartedActivity());
        assertEquals(-1, prefs.getInt("RATING_COUNTER", 99));
    }

    /**
     * Starts the app from the launcher and returns the service it started.
     */
    private Intent launch() {
        // Opening MainActivity from the leanback launcher is what starts the recommendations
        // service.
        StandIn.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // The test only takes the intent of the started service, and each test then builds the
        // service itself with that intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateRecommendationsService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    private ActivityController<BroadcastDetailsActivity> details() {
        // Clears earlier dialogs, so getLatestAlertDialog can only return one that this screen
        // showed.
        ShadowAlertDialog.reset();
        try {
            // Broadcast 31500 is fetched synchronously, and an IOException fails the test as an
            // AssertionError.
            return Robolectric.buildActivity(BroadcastDetailsActivity.class, BroadcastDetailsActivity.newIntent(app,
                    app.getApiService().getBroadcast(31500).execute().body().getBroadcast())).setup();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void press(AlertDialog dialog, int button, int label) {
        // Checks the label first, so a swapped button order fails here rather than pressing the
        // wrong choice.
        assertEquals(app.getString(label), dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // 100 ms of looper time let the dismissal and any work it posted run before isShowing is
        // checked.
        idleFor(100);
        assertFalse(dialog.isShowing());
    }
}
