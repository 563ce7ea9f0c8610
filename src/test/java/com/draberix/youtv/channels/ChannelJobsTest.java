/*
 * Tests the app's launcher channels and Watch Next rows through the TV provider that Screens sets
 * up, against the server that the StandIn rule runs. Each test acts as the user, by changing
 * provider rows (the browsable flag) or by using the app's screens. It also acts as the
 * JobScheduler through runJob, which takes a pending job off the scheduler and starts its service
 * by hand. Expected rows are built from the server's own JSON answers by server() and compared
 * with what programs() reads from the provider. Both sides are "title link" strings, so order and
 * content must match exactly.
 */
package com.draberix.youtv.channels;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.channel;
import static com.draberix.youtv.Screens.jobs;
import static com.draberix.youtv.Screens.logIn;
import static com.draberix.youtv.Screens.rows;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.tickUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Pair;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.ui.BroadcastDetailsActivity;
import com.draberix.youtv.ui.MainActivity;
import com.draberix.youtv.ui.PlaybackActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Launcher channels and Watch Next (Android O and later). The stand-in TV provider is the system;
 * the tests play the user (who adds a channel to the home screen or removes a program) and the
 * JobScheduler (which runs a pending job).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelJobsTest {
    private static final Uri WATCH_NEXT = TvContract.WatchNextPrograms.CONTENT_URI;

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The application of this test, used for strings, the content resolver, the channel
     * preferences and the Retrofit client.
     */
    private final App app = app();

    @Before
    public void setUp() {
        // Runs after the rule's before(), so the provider is set up against the fresh caches and
        // preferences.
        Screens.tvProvider();
    }

    @Test
    public void launcherStartAddsFilterChannelsWhichTheirJobFills() throws Exception {
        // Opened through StandIn.open so that the rule ends it after the test.
        StandIn.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // The count of 3 must equal the number of entries in ChannelManager.defaultFilters that
        // the loop below checks one by one.
        StandIn.idleUntil(() -> rows(TvContract.Channels.CONTENT_URI).size() == 3);
        for (Map.Entry<String, Pair<Integer, Integer>> filter : ChannelManager.defaultFilters.entrySet()) {
            ContentValues channel = channel("filter/" + filter.getKey());
            // Each filter channel's display name is the string resource held as the second value
            // of its pair in defaultFilters.
            assertEquals(app.getString(filter.getValue().second), channel.getAsString("display_name"));
            try (InputStream logo = app.getContentResolver().openInputStream(
                    TvContract.buildChannelLogoUri(channel.getAsLong("_id")))) {
                // Each channel must have a logo in the provider that decodes to a bitmap; a
                // missing logo fails here.
                assertNotNull(BitmapFactory.decodeStream(logo));
            }
        }
        // The launch leaves job 753 pending with update_unconditionally set; the periodic runs
        // below use the same id.
        assertTrue(jobs().getPendingJob(753).getExtras().getBoolean("update_unconditionally"));
        assertNull("no recommendations on O", shadowOf(app).getNextStartedService());

        // the user adds the channel to the home screen, which triggers its job
        long blockbuster = channel("filter/blockbuster").getAsLong("_id");
        setBrowsable(TvContract.buildChannelUri(blockbuster), 1);
        // The triggered job's id is 1000 plus the channel's provider id, cast to int.
        JobService job = runJob(TriggeredChannelUpdater.class, 1000 + (int) blockbuster);
        StandIn.idleUntil(() -> shadowOf(job).getIsJobFinished());
        // The test has not logged in, so this filter list is fetched without a session;
        // per_page=15 matches the 15 program ids checked next.
        assertEquals(server("filters/blockbuster/broadcasts.json?per_page=15", "broadcasts"), programs(blockbuster));
        assertEquals(15, ChannelPreferences.getProgramMap(app, blockbuster).getProgramIds().size());
        // After its run the job is pending again under the same id, so the next browsable change
        // triggers it again.
        assertNotNull("watches the channel again", jobs().getPendingJob(1000 + (int) blockbuster));
        // The other filter channel stayed non-browsable and so received no programs.
        assertTrue("not on the home screen", programs(channel("filter/most-recordings").getAsLong("_id")).isEmpty());

        // logged out, the poll gets a 401: the channels are still updated, and the next run is the last
        Set<Long> programIds = new HashSet<>(ChannelPreferences.getProgramMap(app, blockbuster).getProgramIds());
        runJob(PeriodicChannelUpdater.class, 753);
        // The run has finished once the channel's program ids differ from the copy, that is, once
        // the channel was filled again.
        StandIn.idleUntil(() -> !programIds.equals(ChannelPreferences.getProgramMap(app, blockbuster).getProgramIds()));
        runJob(PeriodicChannelUpdater.class, 753);
        // After the second run no job 753 is pending.
        assertNull(jobs().getPendingJob(753));
    }

    @Test
    public void recentAndCollectionChannelsShowTheirRecordingsAndARemovedProgramDeletesItsRecording() {
        // Logs in through the app; standIn.logIn below gives the rule's own requests a session
        // too, which the recordings lists need.
        logIn("anna@example.org", "anna-pass1");
        // Collection 501 appears both in the channel key "channel/501" and in the
        // recording_collection_id query below; the callback is left empty.
        new ChannelManager(app).addCollectionChannel(501, "Hafenwache", id -> { });
        StandIn.idleUntil(() -> channel("channel/default") != null && channel("channel/501") != null);
        standIn.logIn("anna@example.org");
        assertEquals(app.getString(R.string.default_channel_name), channel("channel/default").getAsString("display_name"));
        long recent = channel("channel/default").getAsLong("_id");
        long collection = channel("channel/501").getAsLong("_id");
        setBrowsable(TvContract.buildChannelUri(recent), 1);
        setBrowsable(TvContract.buildChannelUri(collection), 1);

        runJob(PeriodicChannelUpdater.class, 753);
        // Only recordings whose recorded flag is true are expected; server() drops the others.
        List<String> recorded = server("recordings.json?status[]=archived&status[]=recorded&per_page=20", "recordings");
        List<String> collected = server("recordings.json?recording_collection_id=501", "recordings");
        StandIn.idleUntil(() -> programs(recent).equals(recorded) && programs(collection).equals(collected));
        // Guards against passing with two empty lists.
        assertFalse(collected.isEmpty());

        // the user removes the first program from the recent row
        ContentValues removed = rows(TvContract.buildPreviewProgramsUriForChannel(recent)).get(0);
        // The program's internal_provider_id holds the recording id as a string.
        int recordingId = Integer.parseInt(removed.getAsString("internal_provider_id"));
        // Setting browsable to 0 is how the user removes a program; the next periodic run acts on
        // it.
        setBrowsable(TvContract.buildPreviewProgramUri(removed.getAsLong("_id")), 0);
        runJob(PeriodicChannelUpdater.class, 753);
        // All three must hold: the server no longer has the recording, the row shows the rest of
        // the list in the same order, and the channel's program map has no entry containing ":"
        // followed by the recording id.
        StandIn.idleUntil(() -> !standIn.server().recordingIds("anna@example.org").contains(recordingId)
                && programs(recent).equals(recorded.subList(1, recorded.size()))
                && !ChannelPreferences.getProgramMap(app, recent).toStrings().toString().contains(":" + recordingId));
    }

    @Test
    public void watchNextFollowsPlaybackUntilTheRecordingIsWatchedOrDeleted() throws Exception {
        standIn.logIn("anna@example.org");
        // A blocking call on the test thread; body() is used without a null check, so a failed
        // answer ends the test with a NullPointerException.
        Recording recording = app.getRetrofit().create(RecordingService.class).getRecording(41301).execute().body().getRecording();
        // The start time is in seconds; play returns once the player shows a position.
        play(recording, recording.getResumeTime());
        List<ContentValues> rows = rows(WATCH_NEXT);
        assertEquals(1, rows.size());
        assertEquals("Der Kaffeekönig content://youtv/recording/41301 6600000",
                rows.get(0).getAsString("title") + " " + rows.get(0).getAsString("intent_uri") + " " + rows.get(0).getAsString("duration_millis"));
        long position = rows.get(0).getAsLong("last_playback_position_millis");
        // A window of 30 s above 1 800 000 ms (30 minutes) allows for the progress ticks that play
        // runs before it pauses.
        assertTrue(position + " ms", position >= 1_800_000 && position < 1_830_000);
        // resumed near the end: more than 80 % is watched
        play(recording, 100 * 60);
        assertTrue(rows(WATCH_NEXT).isEmpty());

        // 60 s is about 1 % of the duration, so the recording is back in Watch Next.
        play(recording, 60);
        assertEquals(1, rows(WATCH_NEXT).size());
        // a recording without pictures keeps its row, with no poster
        recording.getImage().clear();
        play(recording, 30);
        assertNull(rows(WATCH_NEXT).get(0).getAsString("poster_art_uri"));
        // Built directly, not through StandIn.open, so the rule does not close this screen.
        Activity details = Robolectric.buildActivity(BroadcastDetailsActivity.class,
                BroadcastDetailsActivity.newIntent(app, recording)).setup().get();
        // Clicks the button with this label; the waits below expect it to delete the recording on
        // the server and drop its Watch Next row.
        Screens.click(details, "Löschen");
        StandIn.idleUntil(() -> rows(WATCH_NEXT).isEmpty());
        // recordingStatus gives null once the server no longer has the recording.
        assertNull(standIn.server().recordingStatus("anna@example.org", 41301));
        // Deleting leaves the periodic channel job pending again.
        assertNotNull("channels are updated", jobs().getPendingJob(753));
    }

    /**
     * Plays the recording from the start time (seconds) until the player shows its position, then
     * leaves the playback.
     */
    private void play(Recording recording, int startTime) {
        // Opened through StandIn.open, so the rule destroys it after the test even though this
        // method only pauses it.
        ActivityController<PlaybackActivity> playback = StandIn.open(PlaybackActivity.class,
                PlaybackActivity.createIntent(app, recording, new BroadcastFiles(recording.getFiles()), startTime));
        // the position shows with the player's progress updates, which the looper's clock drives
        tickUntil(100, () -> {
            String shown = "\n" + texts(playback.get());
            return shown.matches("(?s).*\n(\\d+:)?\\d+:\\d\\d\n.*") && !shown.contains("\n0:00\n");
        });
        // Only pauses; the callers check the Watch Next rows right after this returns.
        playback.pause();
    }

    /**
     * The programs of a channel as "title link", in their order.
     */
    private static List<String> programs(long channelId) {
        List<String> programs = new ArrayList<>();
        // Kept in the order the provider returns, since the tests compare whole lists with equals.
        for (ContentValues program : rows(TvContract.buildPreviewProgramsUriForChannel(channelId))) {
            programs.add(program.getAsString("title") + " " + program.getAsString("intent_uri"));
        }
        return programs;
    }

    /**
     * The server's broadcasts (those recorded, of a recordings list) as "title link".
     */
    private List<String> server(String path, String key) {
        List<String> list = new ArrayList<>();
        for (JsonElement item : standIn.json("api/v2/" + path).get(key).getAsJsonArray()) {
            JsonObject o = item.getAsJsonObject();
            // For a recordings list only entries with recorded true are kept; entries of any other
            // key, such as broadcasts, are always kept.
            if (!key.equals("recordings") || o.get("recorded").getAsBoolean()) {
                list.add(o.get("title").getAsString() + " content://youtv/recording/" + o.get("id").getAsInt());
            }
        }
        return list;
    }

    /**
     * Runs a pending job as the JobScheduler does: it leaves the pending list, the service starts.
     */
    static <T extends JobService> T runJob(Class<T> service, int jobId) {
        // Waits first, because the job may be scheduled on a callback that the main looper has not
        // run yet.
        StandIn.idleUntil(() -> jobs().getPendingJob(jobId) != null);
        // Extras are read before cancel, which removes the pending job.
        PersistableBundle extras = jobs().getPendingJob(jobId).getExtras();
        // Taken off the pending list, so a later getPendingJob with the same id only finds a job
        // that the run scheduled again.
        jobs().cancel(jobId);
        // JobParameters is built by reflection through this 13-argument constructor, which must
        // match the one in the SDK Robolectric runs; only the job id and extras carry values.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // create() runs the service's onCreate before onStartJob is called on it.
        T job = Robolectric.buildService(service).create().get();
        job.onStartJob(params);
        // Idles once to run what onStartJob posted; work on other threads may still be going on,
        // so callers wait for its results.
        StandIn.idleUntil(() -> true);
        return job;
    }

    static void setBrowsable(Uri uri, int browsable) {
        ContentValues values = new ContentValues();
        values.put("browsable", browsable);
        // Goes through the content resolver, as the launcher's own changes would, so the
        // provider's handling of the change applies.
        app().getContentResolver().update(uri, values, null, null);
    }
}
