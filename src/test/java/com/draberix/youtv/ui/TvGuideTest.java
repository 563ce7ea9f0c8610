/*
 * Tests the TV guide flow: the channel groups page of the home screen, ChooseDateActivity, and
 * ChannelBroadcastsActivity with its fragment, against the StandIn server. A RuleChain sets the
 * default time zone to Europe/Berlin before the StandIn rule runs and restores it after. setUp
 * stores an onboarding time three days back, which also fixes the first day the chooser offers.
 * The helper rows turns the fragment's adapter into "header [ids]" strings, and ids asks the
 * server which ids it gave to a channel, day offset and start times, so expectations follow the
 * server's schedule. Some tests hold back server answers with withoutAnswers to check screens that
 * are paused or destroyed before the answer comes.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.find;
import static com.draberix.youtv.Screens.homeFragment;
import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.widget.ProgressBar;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.models.Broadcast;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The TV guide: the channel groups page of the home screen, choosing a day, and a channel's day
 * with its channel-assistant toggle, against the stand-in server. The device keeps the service's
 * time (Europe/Berlin), as the app reads broadcast hours in it; the server lays its schedule in
 * the same zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvGuideTest {
    /**
     * The account logged in by the assistant tests, also used to read its assistants on the
     * server.
     */
    private static final String ANNA = "anna@example.org";

    private final StandIn standIn = new StandIn();

    @Rule
    public final RuleChain rules = RuleChain.outerRule(new ExternalResource() {
        // The default zone from before the test, restored in after().
        private TimeZone zone;

        @Override
        protected void before() {
            zone = TimeZone.getDefault();
            // Both the app's broadcast hours and the day helper read this default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(zone);
        }
    }).around(standIn);

    private final App app = app();

    @Before
    public void setUp() {
        // The TV input provider must be prepared before any screen that reads channels opens.
        Screens.tvProvider();
        // onboarding finished three days ago, so the intro video stays away
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("completed_onboarding_at", day(-3).getTimeInMillis()).commit();
    }

    @Test
    public void channelGroupsPageShowsTheServersGroupsAndAChannelOpensItsDays() {
        ActivityController<MainActivity> home = StandIn.open(MainActivity.class, null);
        openTvGuide(home.get());
        // The screen text lists each group name followed by its channels, one per line, in the
        // server's order.
        String screen = texts(home.get());
        assertTrue(screen, screen.contains("Vollprogramme\nKanal Eins\nNordwelle\nSüdblick\n"
                + "Spartensender\nFilmhaus\nWissen TV\nKinderland\n"));

        click(home.get(), "Südblick");
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChooseDateActivity.class.getName(), next.getComponent().getClassName());
        // The chooser receives the clicked channel's id and name as extras.
        assertEquals(3, next.getIntExtra("ChannelId", -1));
        assertEquals("Südblick", next.getStringExtra("ChannelName"));
    }

    @Test
    public void chooseDayOffersTheDaysSinceOnboardingWithTodayFocusedAndOpensTheChosenDay() {
        // Channel id and name go in through createIntent; the name must appear on the screen.
        Activity choose = Robolectric.buildActivity(ChooseDateActivity.class,
                ChooseDateActivity.createIntent(app, 2, "Nordwelle")).setup().get();
        StandIn.idleUntil(() -> texts(choose).contains("Heute"));
        // The weekday array is indexed by DAY_OF_WEEK - 1, since Calendar counts Sunday as 1; a
        // Monday (2) reads index 1.
        String[] weekdays = choose.getResources().getStringArray(R.array.day_of_week);
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        // the first day is the onboarding day, not a week back
        String expected = "Tag auswählen\n" + weekdays[day(-3).get(Calendar.DAY_OF_WEEK) - 1] + "\n"
                + format.format(day(-3).getTime()) + "\n" + weekdays[day(-2).get(Calendar.DAY_OF_WEEK) - 1] + "\n"
                + format.format(day(-2).getTime()) + "\nGestern\n" + format.format(day(-1).getTime())
                + "\nHeute\n" + format.format(day(0).getTime()) + "\nMorgen\n";
        // The expected text ends at "Morgen", so nothing beyond tomorrow is checked.
        String screen = texts(choose);
        assertTrue(screen, screen.contains(expected) && screen.contains("Nordwelle"));
        // Focus starts on today's card, whose text begins with "Heute".
        assertTrue(texts(choose.getWindow().getDecorView().findFocus()).startsWith("Heute\n"));

        click(choose, "Morgen");
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(ChannelBroadcastsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("ChannelId", -1));
        assertEquals("Nordwelle", next.getStringExtra("ChannelName"));
        Calendar date = (Calendar) next.getSerializableExtra("Date");
        // The date extra carries a time of day too, so only the day of year is compared.
        assertEquals(day(1).get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void channelsDayShowsTheServersBroadcastsByTimeOfDayAndABroadcastOpensItsDetails() {
        // The day opened is tomorrow, so every ids call below uses day offset 1.
        Activity day = openDay(1, "Kanal Eins", day(1));
        List<String> expected = new ArrayList<>();
        expected.add("Alles auf Kanal Eins aufnehmen");
        // Rows come evening first, then afternoon, then morning. The evening begins with the 20:15
        // broadcast, while the 19:25 one still counts as afternoon.
        expected.add("Abendprogramm " + ids(1, 1, "20:15", "21:45", "22:45"));
        expected.add("Nachmittag " + ids(1, 1, "12:00", "16:00", "19:00", "19:25"));
        expected.add("Vormittag " + ids(1, 1, "06:00", "09:00"));
        assertEquals(expected, rows(day));
        // The server's own id and title for the 20:15 broadcast, used to find and click its card.
        int evening = standIn.server().broadcastId(1, 1, "20:15");
        String screen = texts(day);
        assertTrue(screen, screen.contains("Abendprogramm\n" + standIn.server().broadcastTitle(evening) + "\n"));

        click(day, standIn.server().broadcastTitle(evening));
        Intent next = shadowOf(day).getNextStartedActivity();
        assertEquals(BroadcastDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(evening, ((Broadcast) next.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void channelAssistantToggleCreatesAndThenDeletesTheChannelsAssistant() {
        standIn.logIn(ANNA);
        Activity day = openDay(2, "Nordwelle", day(0));
        // the assistants are loaded once anna's series assistant is known
        StandIn.idleUntil(() -> RecordingAssistantCache.getInstance(app).findAssistant("series", "1") != null);

        click(day, "Alles auf Nordwelle aufnehmen");
        StandIn.idleUntil(() -> texts(day).contains("Nicht mehr alles auf Nordwelle aufnehmen"));
        // The server lists the existing series assistant first and the new channel assistant after
        // it.
        assertEquals(Arrays.asList("series:1", "channel:2"), standIn.server().assistants(ANNA));
        // the server's message about what gets recorded
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Nordwelle"));
        // The dialog must be dismissed so the next click reaches the activity.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(day, "Nicht mehr alles auf Nordwelle aufnehmen");
        StandIn.idleUntil(() -> texts(day).contains("Alles auf Nordwelle aufnehmen"));
        // Only the channel assistant is removed; the series assistant stays.
        assertEquals(Arrays.asList("series:1"), standIn.server().assistants(ANNA));
    }

    @Test
    public void channelAssistantAnsweredAfterTheDayIsLeftIsStillStored() {
        standIn.logIn(ANNA);
        ActivityController<ChannelBroadcastsActivity> day = StandIn.open(ChannelBroadcastsActivity.class,
                ChannelBroadcastsActivity.newIntent(app, 2, "Nordwelle", day(0)));
        // Both the broadcast rows and the cached series assistant must be present before the
        // click.
        StandIn.idleUntil(() -> rows(day.get()).size() > 1
                && RecordingAssistantCache.getInstance(app).findAssistant("series", "1") != null);
        // the server answers only once the user has gone back
        standIn.withoutAnswers(() -> {
            // The click and the destruction of the activity both happen while the server holds
            // back its answer.
            click(day.get(), "Alles auf Nordwelle aufnehmen");
            day.pause().stop().destroy();
        });
        // The cache learns of the channel 2 assistant even though its screen was already
        // destroyed.
        StandIn.idleUntil(() -> RecordingAssistantCache.getInstance(app).findAssistant("channel", "2") != null);
    }

    @Test
    public void loggedOutTheChannelAssistantToggleAsksForLogIn() {
        Activity day = openDay(2, "Nordwelle", day(0));
        click(day, "Alles auf Nordwelle aufnehmen");
        // An always-true condition serves as a plain idle step, so the click's effects are done
        // before the started intent is read.
        StandIn.idleUntil(() -> true);
        assertEquals(LoginActivity.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());
        // Logged out, the toggle opens the log-in screen without showing any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelsDayOfAChannelTheServerDoesNotKnowShowsTheServersMessage() {
        // The server knows no channel 99, so the day cannot load.
        Activity day = StandIn.open(ChannelBroadcastsActivity.class,
                ChannelBroadcastsActivity.newIntent(app, 99, "Kanal Neun", day(0))).get();
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Der Sender wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
        // Only the assistant row remains, labelled with the name from the intent.
        assertEquals(Arrays.asList("Alles auf Kanal Neun aufnehmen"), rows(day));
    }

    @Test
    @Config(qualifiers = "ar-w960dp-h540dp-land-television-xhdpi")
    public void channelsDayOnADeviceInArabicAsksTheServerForTheDayInLatinDigits() {
        // The qualifiers put the device in Arabic. The rows match the server's schedule for
        // channel 5 today only if the server understood the day it was asked for.
        Activity day = openDay(5, "Wissen TV", day(0));
        assertEquals(Arrays.asList("Alles auf Wissen TV aufnehmen", "Abendprogramm " + ids(5, 0, "20:15", "21:00"),
                "Nachmittag " + ids(5, 0, "15:00"), "Vormittag " + ids(5, 0, "10:00")), rows(day));
    }

    @Test
    public void channelGroupsPageOpenedFirstThatFailsOnTheNetworkSaysSoAndStopsTheSpinner() {
        ActivityController<MainActivity> home = StandIn.open(MainActivity.class, null);
        openTvGuide(home.get());
        // The server stops after the page has loaded once, so only the recreated page meets the
        // failure.
        standIn.server().stop();
        // the home screen comes back on the TV guide page, which now cannot load
        home.recreate();
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        // Waits three seconds so delayed work can finish before checking that no spinner is left
        // visible.
        idleFor(3000);
        assertNull(find(home.get().getWindow().getDecorView(), v -> v instanceof ProgressBar && v.isShown()));
    }

    @Test
    public void channelGroupsPageStoppedBeforeTheAnswerLoadsAgainWhenBack() {
        ActivityController<MainActivity> home = StandIn.open(MainActivity.class, null);
        // An idle step so the home fragment is ready before the header is changed.
        StandIn.idleUntil(() -> true);
        HomeFragment fragment = homeFragment(home.get());
        // the server answers nothing until the home screen has gone to the background
        standIn.withoutAnswers(() -> {
            // Position 1 is the TV guide header; selecting it makes the page request its groups.
            fragment.setSelectedPosition(1);
            StandIn.idleUntil(() -> fragment.getMainFragment() instanceof ChannelGroupsFragment);
            // Pausing and stopping happen while answers are held, so the groups answer arrives
            // only once the screen is in the background.
            home.pause().stop();
        });
        StandIn.idleUntil(() -> true);
        // Coming back must load the groups again; the last channel of the last group shows the
        // whole list is in.
        home.restart().resume();
        StandIn.idleUntil(() -> texts(home.get()).contains("Kinderland"));
    }

    /** Selects the TV guide header of the home screen and waits for its channels. */
    private static void openTvGuide(Activity home) {
        // An idle step first, so the home fragment exists before its header is selected.
        StandIn.idleUntil(() -> true);
        homeFragment(home).setSelectedPosition(1);
        // The first group's first channel appearing marks the groups as loaded.
        StandIn.idleUntil(() -> texts(home).contains("Kanal Eins"));
    }

    private Activity openDay(int channelId, String name, Calendar date) {
        Activity day = StandIn.open(ChannelBroadcastsActivity.class,
                ChannelBroadcastsActivity.newIntent(app, channelId, name, date)).get();
        // The assistant row is always there, so a size above 1 means broadcast rows have arrived.
        StandIn.idleUntil(() -> rows(day).size() > 1);
        return day;
    }

    /** The day's rows: the header and broadcast ids of each, the assistant row by its label. */
    private static List<String> rows(Activity day) {
        // The fragment is found by its layout id inside the activity.
        ChannelBroadcastsFragment fragment = (ChannelBroadcastsFragment) day.getFragmentManager()
                .findFragmentById(R.id.channel_broadcasts_fragment);
        List<String> rows = new ArrayList<>();
        ObjectAdapter adapter = fragment.getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            // Every adapter entry is cast to ListRow; any other row type would throw here.
            ListRow row = (ListRow) adapter.get(i);
            List<Integer> ids = new ArrayList<>();
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object item = row.getAdapter().get(j);
                if (item instanceof Broadcast) {
                    ids.add(((Broadcast) item).getId());
                } else if (item instanceof com.draberix.youtv.models.MenuItem) {
                    rows.add(((com.draberix.youtv.models.MenuItem) item).getTitle());
                }
            }
            // Rows without a header, such as the assistant row, add no header entry.
            if (row.getHeaderItem() != null) {
                rows.add(row.getHeaderItem().getName() + " " + ids);
            }
        }
        return rows;
    }

    /**
     * Maps start times to the server's broadcast ids for one channel and day offset, keeping the
     * given order.
     */
    private List<Integer> ids(int channelId, int day, String... times) {
        List<Integer> ids = new ArrayList<>();
        for (String time : times) {
            ids.add(standIn.server().broadcastId(channelId, day, time));
        }
        return ids;
    }

    /** Today plus some days, at the current time. */
    private static Calendar day(int offset) {
        // Keeps the current time of day and shifts the date in the default zone, set to
        // Europe/Berlin by the chain; an offset of -3 gives the same time three days ago.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return day;
    }
}
