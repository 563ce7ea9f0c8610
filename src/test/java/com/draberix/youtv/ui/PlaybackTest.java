/*
 * Drives PlaybackActivity and its PlaybackFragment end to end in Robolectric on a television
 * configuration. The StandIn rule serves the API and the media files, and the MediaSessionHost
 * shadows carry session commands, media keys and published state. Each test builds an intent from
 * a recording fetched over Retrofit and opens the activity through open, which records openedAt
 * and waits until the player reaches STATE_READY. The fragment's private player and timer are then
 * read by reflection. Positions are checked against the looper's uptime clock: the player plays on
 * while the test idles, so assertions allow any progress up to the time the clock moved since a
 * recorded instant.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.find;
import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.tickUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.view.KeyEvent;
import android.view.View;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.download.ResumeTimeChangeEvent;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.receivers.MediaButtonEventReceiver;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Playback against the stand-in server with the real ExoPlayer: it reads the server's file and,
 * with no decoders here, plays on its own clock, which the looper's idleFor moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {MediaSessionHost.Session.class,
        MediaSessionHost.Controller.class, MediaSessionHost.Controls.class, MediaSessionHost.Manager.class})
public class PlaybackTest {
    // The account logged in before every test; its resume time and Watch Next row are what the
    // pause test checks.
    private static final String ANNA = "anna@example.org";
    /** Hafenwache "Ebbe": 60 minutes, files hd/hq/ad, skips 600-780 and 1800-1950 s. */
    private static final int EBBE = 11103;

    @Rule
    public StandIn standIn = new StandIn();

    private final App app = app();
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity activity;
    private PlaybackFragment fragment;
    // Looper uptime taken when open starts; it is the upper bound for how far playback may have
    // moved since.
    private long openedAt;

    @Before
    public void setUp() {
        Screens.tvProvider();
        standIn.logIn(ANNA);
    }

    @Test
    public void playsFromTheDetailsScreenAtTheResumeTime() throws Exception {
        // Fetched from the server, so the details screen gets the broadcast exactly as the API
        // serves it.
        Broadcast broadcast = app.getApiService().getBroadcast(41301).execute().body().getBroadcast();
        Activity details = Robolectric.buildActivity(BroadcastDetailsActivity.class,
                BroadcastDetailsActivity.newIntent(app, broadcast)).setup().get();
        View detailsRoot = details.getWindow().getDecorView();
        StandIn.idleUntil(() -> find(detailsRoot, app.getString(R.string.watch)) != null);
        find(detailsRoot, app.getString(R.string.watch)).performClick();
        // The watch button first opens a dialog; only its positive button starts PlaybackActivity,
        // from the resume time as the asserts below show.
        StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        open(shadowOf(details).getNextStartedActivity());
        // the best file (hd of hd/hq), from the resume time on, as long as the server's file
        assertEquals(standIn.url() + "media/41301/hd.mp4", uri());
        // 1_800_000 ms is the resume point, 30 minutes in; the player may have moved on from it,
        // but by no more than the looper clock moved since open, e.g. at most 2_000 ms if the
        // clock moved 2 s.
        long played = player().getCurrentPosition() - 1_800_000;
        assertTrue(played >= 0 && played <= SystemClock.uptimeMillis() - openedAt);
        assertEquals(110 * 60_000, player().getDuration());
        assertTrue(player().getPlayWhenReady());

        // The similar row arrives asynchronously; once the adapter holds 2 rows, index 1 is that
        // row.
        StandIn.idleUntil(() -> fragment.getAdapter().size() == 2);
        ListRow similar = (ListRow) fragment.getAdapter().get(1);
        assertEquals(app.getString(R.string.similar_broadcasts), similar.getHeaderItem().getName());
        // Compared with the array size in the served JSON, so the test follows the fixture instead
        // of a fixed number.
        assertEquals(count("api/v2/broadcasts/41301/similar.json", "broadcasts"), similar.getAdapter().size());
        assertNotNull(find(root(), "Der Kaffeekönig"));
        // one action per quality of the recording: HD, HQ
        assertNotNull(action(3));
        assertNotNull(action(2));
        // Index 0 of the qualities array has no file for this recording, so no action is shown for
        // it.
        assertNull(action(0));
    }

    @Test
    public void qualityActionSwitchesTheFileAndSimilarCardsOpenDetails() throws Exception {
        open(intent(EBBE, 300));
        // A recording gets three rows where a broadcast gets two; row 1 holds the similar
        // recordings.
        StandIn.idleUntil(() -> fragment.getAdapter().size() == 3);
        ListRow recordings = (ListRow) fragment.getAdapter().get(1);
        assertEquals(app.getString(R.string.similar_recordings), recordings.getHeaderItem().getName());
        assertEquals(count("api/v2/recordings/11103/similar.json", "recordings"), recordings.getAdapter().size());

        long position = player().getCurrentPosition();
        action(2).performClick();
        assertEquals(standIn.url() + "media/11103/hq.mp4", uri());
        // Switching the file keeps the playback position to within 500 ms.
        assertEquals(position, player().getCurrentPosition(), 500);

        Broadcast first = (Broadcast) recordings.getAdapter().get(0);
        // The card is matched on its content text, which starts with the broadcast's subtitle.
        find(root(), v -> v instanceof ImageCardView
                && String.valueOf(((ImageCardView) v).getContentText()).startsWith(first.getSubtitle())).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BroadcastDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The details screen receives the whole Broadcast as the serializable extra under the key
        // "Broadcast".
        assertEquals(first.getId(), ((Broadcast) opened.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void skipButtonShowsInsideAnAdAndJumpsToItsEnd() throws Exception {
        // A start of 650 s puts playback 50 s into the ad that runs from 600 to 780 s.
        open(intent(EBBE, 650));
        // Pausing through the session holds the position inside the ad while the test waits for
        // the button.
        activity.getMediaController().getTransportControls().pause();
        View skip = activity.findViewById(R.id.button_skip_ad);
        tickUntil(500, () -> skip.getVisibility() == View.VISIBLE);
        skip.performClick();
        // Exactly 780_000: the jump lands on the ad's end, and the paused player does not move on
        // from there.
        assertEquals(780_000, player().getCurrentPosition());
        assertEquals(View.GONE, skip.getVisibility());

        // not in the first 10 s of an ad; the next ad gets its own button
        seek(1_805_000);
        // 1_805_000 is 5 s into the second ad, and 3 s of idling leaves it at most 8 s in, still
        // inside the first 10 s, so no button shows.
        idleFor(3000);
        assertEquals(View.GONE, skip.getVisibility());
        // 20 s into the second ad the button shows again, and its click goes to that ad's end,
        // 1_950_000.
        seek(1_820_000);
        tickUntil(500, () -> skip.getVisibility() == View.VISIBLE);
        skip.performClick();
        assertEquals(1_950_000, player().getCurrentPosition());
    }

    @Test
    public void fastForwardBurstIsReportedFromWhereItStarted() throws Exception {
        open(intent(EBBE, 100));
        long start = player().getCurrentPosition();
        for (int i = 0; i < 3; i++) {
            // Each R1 press seeks 10 s forward, so three presses give start + 30_000.
            press(KeyEvent.KEYCODE_BUTTON_R1);
        }
        assertPlayedOn(start + 30_000, openedAt);

        // the burst is reported 30 s after the last press: run that report now
        ((java.util.Timer) field("seekTimer")).cancel();
        Constructor<?> task = Class.forName(PlaybackFragment.class.getName() + "$SeekTask")
                .getDeclaredConstructor(PlaybackFragment.class, long.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(fragment, player().getCurrentPosition())).run();
        // The server already lists two skips for this recording, so a third one marks the reported
        // burst.
        StandIn.idleUntil(() -> standIn.server().skips(EBBE).size() == 3);
        // from where the first press found it, to 30 s on (reading "from" after the seek gives 20)
        int[] skip = standIn.server().skips(EBBE).get(0);
        // The player's thread may lag behind the reading of start, so the burst's start may lie
        // anywhere from start to start plus the time since open, in seconds.
        assertTrue(skip[0] >= start / 1000 && skip[0] <= (start + SystemClock.uptimeMillis() - openedAt) / 1000);
        // The 1 s delta covers milliseconds being cut to whole seconds at both ends.
        assertEquals(30, skip[1] - skip[0], 1);
    }

    @Test
    public void pauseSavesTheResumeTimeAndWatchNextUntilTheEnd() throws Exception {
        List<ResumeTimeChangeEvent> events = new ArrayList<>();
        // An anonymous Otto subscriber that collects every ResumeTimeChangeEvent posted on the
        // app's bus while it is registered.
        Object subscriber = new Object() {
            @Subscribe
            public void onResumeTimeChange(ResumeTimeChangeEvent event) {
                events.add(event);
            }
        };
        app.getBus().register(subscriber);
        open(intent(EBBE, 1000));
        // Plays 5 s past the 1000 s start, so a saved time above 1000 proves a new save.
        play(5);
        long position = player().getCurrentPosition();
        // Pausing the activity through its lifecycle, not through the session, is what triggers
        // the save here.
        controller.pause();
        StandIn.idleUntil(() -> standIn.server().resumeTime(ANNA, EBBE) > 1000);
        int saved = standIn.server().resumeTime(ANNA, EBBE);
        // The resume time is in seconds; the delta of 1 covers rounding, e.g. a position of
        // 1_005_700 ms gives 1005, and a saved 1006 still passes.
        assertEquals(position / 1000, saved, 1);
        assertEquals(1, events.size());
        assertEquals(EBBE, events.get(0).getRecordingId());
        assertEquals(saved, events.get(0).getResumeTime());
        // The Watch Next row carries the recording id as its internal provider id, and the
        // position and length in milliseconds; 3_600_000 is the recording's 60 minutes.
        try (Cursor row = watchNext()) {
            assertTrue(row.moveToFirst());
            assertEquals(Integer.toString(EBBE), row.getString(row.getColumnIndex("internal_provider_id")));
            assertEquals(saved, row.getLong(row.getColumnIndex("last_playback_position_millis")) / 1000, 1);
            assertEquals(3_600_000, row.getLong(row.getColumnIndex("duration_millis")));
        }
        // Unregistered here, so saves in the rest of the test are not collected.
        app.getBus().unregister(subscriber);

        // the end of the recording takes it off Watch Next and closes the screen
        controller.resume();
        // After the lifecycle resume, playback is restarted by an explicit play command through
        // the session.
        activity.getMediaController().getTransportControls().play();
        // 2 s before the end; playing on reaches the end, which finishes the activity and then
        // removes the Watch Next row.
        seek(3_598_000);
        tickUntil(500, () -> activity.isFinishing());
        StandIn.idleUntil(() -> {
            try (Cursor rows = watchNext()) {
                return rows.getCount() == 0;
            }
        });
    }

    @Test
    public void mediaKeysAndControlsDriveTheSession() throws Exception {
        open(intent(EBBE, 1000));
        long start = player().getCurrentPosition();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast forward adds 10 s.
        assertPlayedOn(start + 10_000, openedAt);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        press(KeyEvent.KEYCODE_BUTTON_L1);
        // Rewind and L1 each take off 10 s, so the two together end 10 s before start.
        assertPlayedOn(start - 10_000, openedAt);
        StandIn.idleUntil(() -> player().getPlayWhenReady());

        // the play/pause action and the media play/pause key
        find(root(), v -> description(v, "Pause")).performClick();
        idle();
        assertFalse(player().getPlayWhenReady());
        assertNotNull(find(root(), v -> description(v, "Play")));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        StandIn.idleUntil(() -> player().getPlayWhenReady());
        // Losing visible-behind also pauses the player.
        activity.onVisibleBehindCanceled();
        idle();
        assertFalse(player().getPlayWhenReady());

        // The manifest must route ACTION_MEDIA_BUTTON within this package to
        // MediaButtonEventReceiver, and it is the first receiver found.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        assertEquals(MediaButtonEventReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(button, 0).get(0).activityInfo.name);
    }

    @Test
    public void comingBackAfterHomePlaysOnWhereItStopped() throws Exception {
        open(intent(EBBE, 1000));
        play(5);
        // Rounded down to a whole second, e.g. 1_005_432 becomes 1_005_000, so a restart that
        // resumes from the second it stopped at still gives played >= 0.
        long stopped = player().getCurrentPosition() / 1000 * 1000;
        // Pause and then stop, as when Home is pressed; clock marks the moment before the restart.
        controller.pause().stop();
        long clock = SystemClock.uptimeMillis();
        controller.restart().start().resume();
        ready();
        // from where it stopped, played on for as long as the clock moved since
        long played = player().getCurrentPosition() - stopped;
        assertTrue(played >= 0 && played <= SystemClock.uptimeMillis() - clock);
        assertTrue(player().getPlayWhenReady());
        long position = player().getCurrentPosition();
        press(KeyEvent.KEYCODE_BUTTON_R1);
        // The bound is measured from clock, so only the time since the restart counts.
        assertPlayedOn(position + 10_000, clock);
    }

    @Test
    public void unreachableServerShowsTheMessagesAndCloses() throws Exception {
        Intent intent = intent(EBBE, 0);
        // With the server stopped before opening, both the API and the media file are unreachable.
        standIn.server().stop();
        // Opened directly instead of through open, because open would wait for a player that never
        // becomes ready.
        activity = StandIn.open(PlaybackActivity.class, intent).get();
        // the player retries the file for a while before it gives up
        tickUntil(500, () -> activity.isFinishing());
        // Both toasts must have shown: the network error and the message that the recording is not
        // available.
        StandIn.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.network_error_message)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.playback_recording_not_available)));
    }

    private Intent intent(int id, int startTime) throws Exception {
        // The recording's file list comes from the served data; startTime is in seconds, as 650
        // lands inside the 600-780 s ad.
        Recording recording = app.getRetrofit().create(RecordingService.class).getRecording(id).execute().body().getRecording();
        return PlaybackActivity.createIntent(app, recording, new BroadcastFiles(recording.getFiles()), startTime);
    }

    private void open(Intent intent) throws Exception {
        openedAt = SystemClock.uptimeMillis();
        controller = StandIn.open(PlaybackActivity.class, intent);
        activity = controller.get();
        fragment = (PlaybackFragment) activity.getFragmentManager().findFragmentById(R.id.playback_fragment);
        ready();
    }

    /** Waits until the player has read the file; its thread works on the looper clock. */
    private void ready() {
        // Checks for null first, because the player field may still be unset while the screen
        // starts.
        tickUntil(1, () -> player() != null && player().getPlaybackState() == Player.STATE_READY);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private View action(int quality) {
        // The label is taken from the qualities array by index, and the action is the view whose
        // content description equals that label.
        String label = app.getResources().getStringArray(R.array.qualities)[quality];
        return find(root(), v -> description(v, label));
    }

    private String uri() {
        // The URI of the item being played, so a quality switch shows up as a new file path.
        return player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private SimpleExoPlayer player() {
        return (SimpleExoPlayer) field("player");
    }

    private Object field(String name) {
        try {
            Field field = PlaybackFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(fragment);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test as an assertion, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Plays on for the seconds, and waits until the player's thread has caught up. */
    private void play(int seconds) {
        // The target is taken before idling: idleFor moves the looper clock by the seconds, and
        // idleUntil then waits until the player's thread reports at least that position.
        long target = player().getCurrentPosition() + seconds * 1000L;
        idleFor(seconds * 1000L);
        StandIn.idleUntil(() -> player().getCurrentPosition() >= target);
    }

    /**
     * Asserts that the player is at the position or played on from it, for at most as long as the
     * looper's clock moved since the time given (when the player was not yet past where the
     * position is reckoned from). The clock moves with the test's steps and with each frame the
     * window draws; the player's thread catches up with it in its own time, so a position read
     * before a key press may lag behind the one the press seeks from.
     */
    private void assertPlayedOn(long position, long since) {
        long played = player().getCurrentPosition() - position;
        long moved = SystemClock.uptimeMillis() - since;
        assertTrue("played on " + played + " ms, the clock moved " + moved + " ms", played >= 0 && played <= moved);
    }

    private void seek(long position) {
        // The seek goes through the session; the following idle runs the posted onSeekTo.
        activity.getMediaController().getTransportControls().seekTo(position);
        idle();
    }

    /** A key of the remote, down and up, as the window gets it. */
    private void press(int keyCode) {
        // The looper is idled after the key goes down and again after it comes up, so the work
        // posted by each half runs before the next.
        root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
        root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static void idle() {
        // Runs everything that is due on the main looper, including the callbacks posted by
        // MediaSessionHost.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor watchNext() {
        // All Watch Next rows of the TV provider; the caller closes the cursor.
        return app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null);
    }

    private int count(String path, String key) {
        // Size of the JSON array under key in the file served at path.
        return standIn.json(path).getAsJsonArray(key).size();
    }

    private static boolean description(View view, String description) {
        // String.valueOf turns a missing description into "null", so a view without a description
        // never matches.
        return description.equals(String.valueOf(view.getContentDescription()));
    }
}
