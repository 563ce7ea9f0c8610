/*
 * Covers the genres page of the home screen and the GenreActivity grid with its record-all toggle.
 * Tests open the home screen, move HomeFragment to GENRES_PAGE, and wait for cards whose titles
 * come from the server's JSON. A genre card's click starts GenreActivity with the genre's id,
 * title and a RecordAllEnabled flag, and the grid then loads that genre's broadcasts. The toggle
 * needs a log-in and loaded assistants, and each click changes the account's assistant list on the
 * server, which the tests read back. Native graphics mode lets decoded pictures and the background
 * colour be checked.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.awaitBackground;
import static com.draberix.youtv.Screens.card;
import static com.draberix.youtv.Screens.count;
import static com.draberix.youtv.Screens.home;
import static com.draberix.youtv.Screens.homeFragment;
import static com.draberix.youtv.Screens.loadAssistants;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.tickUntil;
import static com.draberix.youtv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v17.leanback.widget.ImageCardView;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.Filter;
import com.draberix.youtv.models.Genre;
import com.draberix.youtv.models.GridText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The genres page of the home screen (GenreFragment) and the grid of one genre (GenreActivity,
 * GenreBroadcastsFragment) with its "record all" toggle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GenresTest {
    /** The header position of the genres page. */
    private static final int GENRES_PAGE = 3;

    /**
     * Provides the server, its JSON answers, request log, assistant lists and log-ins.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theGenresPageListsTheGenresAndOpensTheGridOfOne() {
        Activity main = home();
        // A first-page card is found before the switch, so the page change happens on a loaded
        // home screen.
        card(main, Filter.class, "Blockbuster");
        homeFragment(main).setSelectedPosition(GENRES_PAGE);
        JsonObject first = standIn.json("api/v2/genres.json").getAsJsonArray("genres").get(0).getAsJsonObject();
        // The first genre in the server's list is the one whose subgenres and "all" card are
        // checked below.
        waitFor(main, first.get("name").getAsString());
        // The genres_all card stands for the first genre as a whole: its click below sends that
        // genre's id.
        card(main, Genre.class, main.getString(R.string.genres_all));
        // the cards show the genres' pictures from the server, and the background follows the
        // selected genre (Komödie's picture is plain D08A1E)
        ImageCardView comedyCard = card(main, Genre.class, "Komödie");
        // Picture loading is asynchronous; once the drawable is set, the request log shows the
        // server's thumbnail path was fetched.
        tickUntil(50, () -> comedyCard.getMainImageView().getDrawable() != null);
        assertTrue(standIn.server().requests().contains("GET /tv-bilder/normal/thumb/112.jpg"));
        comedyCard.requestFocus();
        // Focusing the card selects it, and the background is waited on until it shows that
        // genre's colour.
        awaitBackground(main, Color.rgb(0xD0, 0x8A, 0x1E));
        for (JsonElement subgenre : first.getAsJsonArray("genres")) {
            card(main, Genre.class, subgenre.getAsJsonObject().get("name").getAsString());
        }

        card(main, Genre.class, main.getString(R.string.genres_all)).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(first.get("id").getAsInt(), all.getIntExtra("GenreId", -1));
        // RecordAllEnabled is false for the "all" entry, while the single genre Komödie below gets
        // true.
        assertFalse(all.getBooleanExtra("RecordAllEnabled", true));

        card(main, Genre.class, "Komödie").performClick();
        Intent comedy = shadowOf(main).getNextStartedActivity();
        assertEquals(GenreActivity.class.getName(), comedy.getComponent().getClassName());
        // Komödie has id 12 in the server data, the same id used by the broadcasts JSON and the
        // assistant key below.
        assertEquals(12, comedy.getIntExtra("GenreId", -1));
        assertEquals("Komödie", comedy.getStringExtra("GenreTitle"));
        assertTrue(comedy.getBooleanExtra("RecordAllEnabled", false));

        // Opening the intent the click produced checks that the grid works from the extras as
        // sent.
        Activity grid = StandIn.open(GenreActivity.class, comedy).get();
        JsonObject broadcast = standIn.json("api/v2/genres/12/broadcasts.json").getAsJsonArray("broadcasts").get(0).getAsJsonObject();
        card(grid, Broadcast.class, broadcast.get("title").getAsString());
        assertTrue(texts(grid).contains(grid.getString(R.string.assistant_record_all)));
    }

    @Test
    public void recordAllAsksForLogInThenTogglesTheGenresAssistant() {
        // The last argument true enables the toggle; no one is logged in yet.
        Activity grid = StandIn.open(GenreActivity.class,
                GenreActivity.createIntent(app(), 12, "Komödie", true)).get();
        String recordAll = grid.getString(R.string.assistant_record_all);
        String stop = grid.getString(R.string.assistant_stop_record_all);
        waitFor(grid, recordAll);
        card(grid, GridText.class, recordAll).performClick();
        // Logged out, the toggle's click starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        standIn.logIn("anna@example.org");
        // The click is repeated only once the assistants are loaded, so the toggle works from the
        // server's list.
        loadAssistants();
        card(grid, GridText.class, recordAll).performClick();
        waitFor(grid, stop);
        // The server stores the genre's assistant under the key genre:12.
        assertTrue(standIn.server().assistants("anna@example.org").contains("genre:12"));

        card(grid, GridText.class, stop).performClick();
        waitFor(grid, recordAll);
        // The stop click removes that key again, and the grid shows record-all once more.
        assertFalse(standIn.server().assistants("anna@example.org").contains("genre:12"));
    }

    @Test
    public void aGenreWithoutBroadcastsDrawsTheToggleOnAnAssistantsChange() {
        standIn.logIn("anna@example.org");
        Activity grid = StandIn.open(GenreActivity.class,
                GenreActivity.createIntent(app(), 73, "Oper", true)).get();
        // Genre 73 has no broadcasts, so the grid shows the empty message and no toggle card.
        waitFor(grid, grid.getString(R.string.genres_no_broadcasts_available));
        assertEquals(0, count(grid, GridText.class));

        loadAssistants();
        // Loading the assistants redraws the empty grid with the toggle, under the
        // genres_record_all text.
        waitFor(grid, grid.getString(R.string.genres_record_all));
        // The toggle card's icon must be drawn, not only its text.
        assertNotNull(card(grid, GridText.class, grid.getString(R.string.genres_record_all)).getMainImageView().getDrawable());
    }

    @Test
    public void aNetworkFailureOnTheGenresPageShowsTheNetworkMessage() {
        standIn.server().stop();
        Activity main = home();
        // the four rows of the first page fail first
        tickUntil(50, () -> ShadowToast.shownToastCount() == 4);
        homeFragment(main).setSelectedPosition(GENRES_PAGE);
        // Opening the genres page adds one more failing call, so the count goes from 4 to 5 and
        // the latest toast is the network message.
        tickUntil(50, () -> ShadowToast.shownToastCount() == 5);
        assertEquals(main.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }
}
