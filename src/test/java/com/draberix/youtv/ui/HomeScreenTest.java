/*
 * Checks the home screen's first page against the server's JSON: filter, broadcast, series and
 * compilation rows, the background that follows the selected card, the screens a click starts, and
 * the toasts on server and network failures. Each test begins with Screens.home and finds cards by
 * model class and title. Expected titles and ids are read through standIn.json from the same data
 * the server answers with, so the tests follow that data. Clicks are checked through the intents
 * Robolectric records; only the filter grid is also opened.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.awaitBackground;
import static com.draberix.youtv.Screens.card;
import static com.draberix.youtv.Screens.count;
import static com.draberix.youtv.Screens.home;
import static com.draberix.youtv.Screens.homeFragment;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.tickUntil;
import static com.draberix.youtv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.BackgroundManager;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.Filter;
import com.draberix.youtv.models.RecordingCompilation;
import com.draberix.youtv.models.Series;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen: MainActivity, HomeFragment and its first page, MainBrowseFragment, whose four
 * rows come from four calls of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeScreenTest {
    /**
     * Provides the server, its JSON answers and its request log; the failure tests stop it or move
     * the base URL.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void homeRowsShowTheServersContent() {
        Activity main = home();
        // Every filter in the filters answer must appear as a card of the first row.
        for (JsonElement filter : standIn.json("api/v2/filters.json").getAsJsonArray("filters")) {
            card(main, Filter.class, filter.getAsJsonObject().get("name").getAsString());
        }
        // The row asks for the most-recordings broadcasts with per_page=24; the same path picks
        // the expected JSON.
        JsonArray broadcasts = standIn.json("api/v2/filters/most-recordings/broadcasts.json?per_page=24").getAsJsonArray("broadcasts");
        card(main, Broadcast.class, broadcasts.get(0).getAsJsonObject().get("title").getAsString());
        JsonArray series = standIn.json("api/v2/filters/most-recordings/series.json?per_page=24").getAsJsonArray("series");
        // moving the selection down to the series row brings the compilations row into view
        card(main, Series.class, series.get(0).getAsJsonObject().get("title").getAsString()).requestFocus();
        // The compilations row's header shows up only after the focus move, so the clock is moved
        // until its text is there.
        tickUntil(50, () -> texts(main).contains(main.getString(R.string.top_recording_compilations)));
        for (JsonElement compilation : standIn.json("api/v2/recording_compilations/public.json").getAsJsonArray("recording_compilations")) {
            card(main, RecordingCompilation.class, compilation.getAsJsonObject().get("title").getAsString());
        }
    }

    @Test
    public void selectingACardLoadsItsBlurredPictureAndAnotherPageResetsIt() {
        Activity main = home();
        // Kept to check later that switching pages clears the background.
        BackgroundManager background = BackgroundManager.getInstance(main);
        // the "Dokumentationen" filter's picture is plain 2F6B3A
        card(main, Filter.class, "Dokumentationen").requestFocus();
        awaitBackground(main, Color.rgb(0x2F, 0x6B, 0x3A));

        // Page 1 is another header; seeing its content "Vollprogramme" means the switch is done
        // before the background is checked.
        homeFragment(main).setSelectedPosition(1);
        waitFor(main, "Vollprogramme");
        assertNull(background.getDrawable());
    }

    @Test
    public void clickOnAFilterOpensTheGridOfThatFilter() {
        Activity main = home();
        card(main, Filter.class, "Blockbuster").performClick();
        Intent grid = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastsGridActivity.class.getName(), grid.getComponent().getClassName());
        // Blockbuster has id 1 in the server data; the grid gets it as FilterId with the filter's
        // name as Title.
        assertEquals(1, grid.getIntExtra("FilterId", -1));
        assertEquals("Blockbuster", grid.getStringExtra("Title"));

        Activity shown = StandIn.open(BroadcastsGridActivity.class, grid).get();
        JsonArray broadcasts = standIn.json("api/v2/filters/1/broadcasts.json").getAsJsonArray("broadcasts");
        // A filter's grid offers record-all too; waiting for it means the grid has drawn its
        // content.
        waitFor(shown, shown.getString(R.string.assistant_record_all));
        card(shown, Broadcast.class, broadcasts.get(0).getAsJsonObject().get("title").getAsString());
        // The grid shows the title passed in the intent.
        assertTrue(texts(shown).contains("Blockbuster"));
    }

    @Test
    public void clicksOnABroadcastSeriesOrCompilationOpenTheirScreens() {
        Activity main = home();
        card(main, Series.class, "Die Rabenbande").performClick();
        Intent series = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastsGridActivity.class.getName(), series.getComponent().getClassName());
        // A series opens the same grid activity, told apart by the SeriesId extra instead of
        // FilterId.
        assertEquals(5, series.getIntExtra("SeriesId", -1));
        assertEquals("Die Rabenbande", series.getStringExtra("Title"));

        // As in the first test, focusing the series row brings the compilations row into view so
        // its card can be clicked.
        card(main, Series.class, "Die Rabenbande").requestFocus();
        card(main, RecordingCompilation.class, "Krimi-Abende").performClick();
        Intent compilation = shadowOf(main).getNextStartedActivity();
        // Krimi-Abende has id 1 in the server data.
        assertEquals(1, compilation.getIntExtra("RecordingCompilationId", -1));
        assertEquals("Krimi-Abende", compilation.getStringExtra("Title"));

        // last: the "hero" transition of a broadcast hides the other cards of the screen it leaves
        JsonArray broadcasts = standIn.json("api/v2/filters/most-recordings/broadcasts.json?per_page=24").getAsJsonArray("broadcasts");
        card(main, Broadcast.class, broadcasts.get(0).getAsJsonObject().get("title").getAsString()).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the Broadcast object itself, whose id must match the first entry
        // of the JSON.
        assertEquals(broadcasts.get(0).getAsJsonObject().get("id").getAsInt(), ((Broadcast) details.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void aServerErrorShowsTheServersMessage() {
        // a server that answers every call of the app with 404 and its error body
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(App.PREF_BASE_URL, standIn.url() + "v0/").commit();
        Activity main = home();
        // (the filters call takes the absolute path /api/v2/filters.json and gets its answer)
        tickUntil(50, () -> ShadowToast.shownToastCount() == 3);
        // The toast begins with the server's message and the path under /v0/, showing the relative
        // paths were resolved against the changed base URL.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unbekannte Adresse: /v0/api/v2/"));
        // No broadcast card is shown after the failed calls.
        assertEquals(0, count(main, Broadcast.class));
    }

    @Test
    public void aNetworkFailureShowsTheNetworkMessage() {
        standIn.server().stop();
        Activity main = home();
        // All four row calls fail, one toast each, and the latest is the network message.
        tickUntil(50, () -> ShadowToast.shownToastCount() == 4);
        assertEquals(main.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }
}
