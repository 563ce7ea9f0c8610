package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.channel;
import static com.draberix.youtv.Screens.jobs;
import static com.draberix.youtv.Screens.rows;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.models.Broadcast;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The content://youtv/... links that launcher channels, their programs and Watch Next rows carry:
 * the launcher opens them with EntranceActivity, which opens the matching screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class EntranceLinksTest {
    /**
     * Provides the server, the JSON it answers with and its request log; log-ins in these tests
     * also go through it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Used for the expected titles and toasts, the content resolver and the Retrofit client.
     */
    private final App app = app();

    @Before
    public void registerTvProvider() {
        // Runs before each test because the tests write and read launcher channels and Watch Next
        // rows through TvContract URIs.
        Screens.tvProvider();
    }

    @Test
    public void filterLinkOpensTheFiltersBroadcastsWithoutLogIn() {
        // No log-in happens first: a filter link goes straight to the grid.
        Activity entrance = open("content://youtv/filter/most-recordings");
        Intent grid = started(entrance, BroadcastsGridActivity.class);
        // The entrance turns the name in the link into the numeric filter id (most-recordings
        // gives 16) and a localised title, the two extras the grid reads.
        assertEquals(16, grid.getIntExtra("FilterId", -1));
        assertEquals(app.getString(R.string.filter_most_recordings), grid.getStringExtra("Title"));

        Activity screen = StandIn.open(BroadcastsGridActivity.class, grid).get();
        // The expected title is read from the same JSON the server answers with, so the test
        // follows that data instead of a fixed title.
        String first = standIn.json("api/v2/filters/16/broadcasts.json").getAsJsonArray("broadcasts")
                .get(0).getAsJsonObject().get("title").getAsString();
        StandIn.idleUntil(() -> texts(screen).contains(first));

        // back from the grid, the link is done
        shadowOf(entrance).receiveResult(grid, Activity.RESULT_CANCELED, null);
        // A cancelled result from the grid still finishes the entrance, which has no screen of its
        // own to go back to.
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void otherLinksAskForLogInFirstAndEndWithIt() {
        Activity entrance = open("content://youtv/recording/41301");
        Intent login = started(entrance, LoginActivity.class);
        // The request log shows recording 41301 was not looked up before the log-in screen was
        // started.
        assertTrue(standIn.server().requests().stream().noneMatch(r -> r.contains("broadcasts/41301")));

        shadowOf(entrance).receiveResult(login, Activity.RESULT_OK, null);
        // After a successful log-in the entrance finishes instead of going on to the recording.
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void collectionLinkOpensTheCollectionOrRemovesTheChannelOfAGoneOne() throws Exception {
        standIn.logIn("anna@example.org");
        // The callback is ignored; the test waits below until channel("channel/501") finds the new
        // row.
        new ChannelManager(app).addCollectionChannel(501, "Hafenwache", id -> { });
        StandIn.idleUntil(() -> channel("channel/501") != null);

        Intent collection = started(open("content://youtv/channel/501"), CollectionActivity.class);
        assertEquals(501, collection.getIntExtra("CollectionId", -1));
        // The collection's title comes from the channel that was added, so it matches the name
        // given to addCollectionChannel.
        assertEquals("Hafenwache", collection.getStringExtra("CollectionTitle"));

        // the collection's assistant is deleted elsewhere
        app.getRetrofit().create(RecordingAssistantService.class).deleteRecordingAssistant(301).execute();
        Activity gone = open("content://youtv/channel/501");
        // Both conditions are waited for together, since the finish and the channel removal need
        // not happen in a fixed order.
        StandIn.idleUntil(() -> gone.isFinishing() && channel("channel/501") == null);
        assertEquals(app.getString(R.string.channel_not_found), ShadowToast.getTextOfLatestToast());
        // A gone collection ends with the toast only: nothing was started.
        assertNull(shadowOf(gone).peekNextStartedActivityForResult());
    }

    @Test
    public void recordingLinkOpensItsDetailsAndAMissingOneLeavesWatchNext() {
        standIn.logIn("anna@example.org");
        Intent details = started(open("content://youtv/recording/41301"), BroadcastDetailsActivity.class);
        // The details screen gets the whole Broadcast as a serializable extra, not just its id.
        assertEquals("Der Kaffeekönig", ((Broadcast) details.getSerializableExtra("Broadcast")).getTitle());

        // a Watch Next row of a recording that no longer exists
        ContentValues row = new ContentValues();
        // internal_provider_id carries the recording id and intent_uri the link; the failed lookup
        // below must remove this row.
        row.put("internal_provider_id", "999999");
        row.put("intent_uri", "content://youtv/recording/999999");
        app.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, row);
        Activity missing = open("content://youtv/recording/999999");
        // Waiting on only one of the two conditions would race the other.
        StandIn.idleUntil(() -> missing.isFinishing() && rows(TvContract.WatchNextPrograms.CONTENT_URI).isEmpty());
        assertEquals(app.getString(R.string.recording_not_found), ShadowToast.getTextOfLatestToast());
        // After the row is removed, a job with id 753 must be pending.
        assertNotNull("channels are updated", jobs().getPendingJob(753));

        // channel/default needs no lookup on the server and opens MainActivity.
        started(open("content://youtv/channel/default"), MainActivity.class);
    }

    @Test
    public void lookupErrorsShowTheServersOrTheNetworksMessage() {
        // With an expired token the server answers with an error, and the toast shows the server's
        // own message text.
        app.setAuthToken("expired");
        Activity entrance = open("content://youtv/channel/501");
        StandIn.idleUntil(entrance::isFinishing);
        assertEquals("Bitte melde dich an.", ShadowToast.getTextOfLatestToast());

        // With the server stopped the call fails at the network, and the app's network string is
        // shown instead.
        standIn.server().stop();
        Activity offline = open("content://youtv/recording/41301");
        StandIn.idleUntil(offline::isFinishing);
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen the activity started for a result, once it has.
     */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        // The start follows asynchronous work, so the looper runs until a result-started activity
        // is queued; peek leaves it there and the next line takes it.
        StandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the link as the launcher does: a VIEW intent that the manifest resolves.
     */
    private Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Fails if the manifest's intent filter stops routing the link to EntranceActivity.
        assertEquals(EntranceActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Set only after the check, so the check above covers the manifest's filter alone.
        intent.setClassName(app, EntranceActivity.class.getName());
        // setup() takes the activity through create, start and resume, which is where it reads the
        // link.
        return Robolectric.buildActivity(EntranceActivity.class, intent).setup().get();
    }
}
