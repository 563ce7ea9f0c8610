/*
 * Checks the first-run flow: a first MainActivity starts IntroVideoActivity, whose skip button
 * shows after 5 s and whose progress bar follows the video. Every way out of the intro, skip, end
 * or error, finishes it and writes completed_onboarding_at to the default preferences;
 * OnboardingActivity's three pages end the same way through its start button. The tests call the
 * VideoView's prepared, completion and error listeners themselves and set its duration. Time moves
 * only through idleFor and the Choreographer settings, which the first test changes and then
 * restores. Screen reports are found in the log under the tag "Tracker".
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.find;
import static com.draberix.youtv.Screens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The intro video and the onboarding pages. Robolectric's VideoView plays nothing: the tests play
 * its part (prepared, playing, ended, failed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class IntroAndOnboardingTest {
    /**
     * Only whether this key is present is checked, never its value.
     */
    private static final String DONE = "completed_onboarding_at";

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The default preferences the intro and onboarding write DONE to.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    @Test
    public void firstLaunchPlaysTheIntroThenTheHomeScreenStays() throws Exception {
        Screens.tvProvider();
        Activity main = StandIn.open(MainActivity.class, null).get();
        // The first MainActivity recorded the intro's intent, which is used to open it.
        IntroVideoActivity intro = StandIn.open(IntroVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).get();
        VideoView video = intro.findViewById(R.id.video_view);
        Uri uri = Uri.parse(shadowOf(video).getVideoPath());
        // The video path ends in the raw resource id, so its last segment must parse to
        // R.raw.intro_video.
        assertEquals(R.raw.intro_video, Integer.parseInt(uri.getLastPathSegment()));

        // the 6-second clip is prepared and plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro, uri), new ShadowMediaPlayer.MediaInfo(6000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(intro, uri);
        // This player is the one handed to the prepared listener below; the assertion after it
        // expects the activity to start it.
        player.prepare();
        // With a duration of 6000 ms, the seek to 3000 below puts progress at half.
        shadowOf(video).setDuration(6000);
        video.start();
        // Up to the 5 s the looper's clock moves only as the test moves it. Robolectric's
        // Choreographer otherwise moves it on by a frame (15 ms) whenever a frame is asked for,
        // and the home screen behind the intro may still be taking in its answers and pictures
        // (late under load): their layouts and animations pushed the clock past the 5 s within
        // idleFor(4900). Paused, it draws a frame once the clock reaches the next one, here 1 ms
        // on, so that no layout waits across the 5 s mark (a pending layout holds back posted tasks).
        Duration frame = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The activity started the player it was given.
        assertTrue(player.isPlaying());
        View skip = intro.findViewById(R.id.button_skip);
        idleFor(4900);
        // At 4900 ms the skip button is still hidden, and 100 ms later, at the 5 s mark, it shows.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Restores the frame delay and unpauses, so the rest of the test sees the usual
        // Choreographer.
        ShadowChoreographer.setFrameDelay(frame);
        ShadowChoreographer.setPaused(false);
        // draws the frame asked for last, which the waits below (idle only) wouldn't
        idleFor(1);
        video.seekTo(3000);
        ProgressBar progress = intro.findViewById(R.id.progress_bar);
        // 3000 of 6000 ms is half the clip, so the bar is expected at 50.
        StandIn.idleUntil(() -> progress.getProgress() == 50);
        skip.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(prefs.contains(DONE));
        // Skip, like the other exits, finishes the intro, writes the key and reports its own
        // screen name.
        assertTrue(screenReported("Intro - Skip"));

        Activity next = StandIn.open(MainActivity.class, null).get();
        // With the key set, a second launch starts nothing.
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void theEndOrAnErrorOfTheIntroAlsoCompletesOnboarding() {
        IntroVideoActivity ended = StandIn.open(IntroVideoActivity.class, null).get();
        // The listener gets null as its player, so completing must not use it.
        shadowOf((VideoView) ended.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(ended.isFinishing());
        assertTrue(prefs.contains(DONE));
        assertTrue(screenReported("Intro - Completed"));

        // Cleared so the error path is shown to write the key by itself.
        prefs.edit().clear().commit();
        IntroVideoActivity failed = StandIn.open(IntroVideoActivity.class, null).get();
        // onError must return true, the MediaPlayer way of saying the error was handled.
        assertTrue(shadowOf((VideoView) failed.findViewById(R.id.video_view)).getOnErrorListener().onError(null, 1, 0));
        assertTrue(failed.isFinishing());
        assertTrue(prefs.contains(DONE));
    }

    @Test
    public void threeFadingPagesThenGetStartedCompletesOnboarding() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        View next = activity.findViewById(android.support.v17.leanback.R.id.page_indicator);
        // 2000 ms lets the first page's fade in finish.
        idleFor(2000);
        // the page's picture: the only plain ImageView with a drawable
        ImageView image = (ImageView) find(root,
                v -> v.getClass() == ImageView.class && ((ImageView) v).getDrawable() != null);
        int[] titles = {R.string.onboarding_title_page1, R.string.onboarding_title_page2, R.string.onboarding_title_page3};
        int[] texts = {R.string.onboarding_description_page1, R.string.onboarding_description_page2,
            R.string.onboarding_description_page3};
        int[] animations = {R.drawable.animation_a, R.drawable.animation_b, R.drawable.animation_c};
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                // The page indicator's click moves to the next page; the next 2000 ms let the fade
                // out and in finish.
                next.performClick();
                idleFor(2000);
            }
            assertNotNull(find(root, activity.getString(titles[page])));
            assertNotNull(find(root, activity.getString(texts[page])));
            // faded out, swapped, faded in again
            assertEquals(1f, image.getAlpha(), 0f);
            // Each page's picture is created from its own animation resource and is running.
            assertEquals(animations[page], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
        }
        // Going through all pages does not complete onboarding: only the start button does.
        assertFalse(prefs.contains(DONE));
        activity.findViewById(android.support.v17.leanback.R.id.button_start).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.contains(DONE));
    }

    private static boolean screenReported(String screen) {
        // The tracker's logged message must carry the screen name in its "&cd=" parameter.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("&cd=" + screen));
    }
}
