package com.draberix.youtv.ui;

import static com.draberix.youtv.ui.HomeScreens.app;
import static com.draberix.youtv.ui.HomeScreens.await;
import static com.draberix.youtv.ui.HomeScreens.card;
import static com.draberix.youtv.ui.HomeScreens.count;
import static com.draberix.youtv.ui.HomeScreens.home;
import static com.draberix.youtv.ui.HomeScreens.homeFragment;
import static com.draberix.youtv.ui.HomeScreens.json;
import static com.draberix.youtv.ui.HomeScreens.launch;
import static com.draberix.youtv.ui.HomeScreens.loadAssistants;
import static com.draberix.youtv.ui.HomeScreens.texts;
import static com.draberix.youtv.ui.HomeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.Filter;
import com.draberix.youtv.models.Genre;
import com.draberix.youtv.models.GridText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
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

    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void freshCaches() throws ReflectiveOperationException {
        HomeScreens.freshCaches();
    }

    @Test
    public void theGenresPageListsTheGenresAndOpensTheGridOfOne() {
        Activity main = home();
        card(main, Filter.class, "Blockbuster");
        homeFragment(main).setSelectedPosition(GENRES_PAGE);
        JsonObject first = json(standIn, "api/v2/genres.json").getAsJsonArray("genres").get(0).getAsJsonObject();
        waitFor(main, first.get("name").getAsString());
        card(main, Genre.class, main.getString(R.string.genres_all));
        for (JsonElement subgenre : first.getAsJsonArray("genres")) {
            card(main, Genre.class, subgenre.getAsJsonObject().get("name").getAsString());
        }

        card(main, Genre.class, main.getString(R.string.genres_all)).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(first.get("id").getAsInt(), all.getIntExtra("GenreId", -1));
        assertFalse(all.getBooleanExtra("RecordAllEnabled", true));

        card(main, Genre.class, "Komödie").performClick();
        Intent comedy = shadowOf(main).getNextStartedActivity();
        assertEquals(GenreActivity.class.getName(), comedy.getComponent().getClassName());
        assertEquals(12, comedy.getIntExtra("GenreId", -1));
        assertEquals("Komödie", comedy.getStringExtra("GenreTitle"));
        assertTrue(comedy.getBooleanExtra("RecordAllEnabled", false));

        Activity grid = launch(GenreActivity.class, comedy);
        JsonObject broadcast = json(standIn, "api/v2/genres/12/broadcasts.json").getAsJsonArray("broadcasts").get(0).getAsJsonObject();
        card(grid, Broadcast.class, broadcast.get("title").getAsString());
        assertTrue(texts(grid).contains(grid.getString(R.string.assistant_record_all)));
    }

    @Test
    public void recordAllAsksForLogInThenTogglesTheGenresAssistant() {
        Activity grid = launch(GenreActivity.class, GenreActivity.createIntent(app(), 12, "Komödie", true));
        String recordAll = grid.getString(R.string.assistant_record_all);
        String stop = grid.getString(R.string.assistant_stop_record_all);
        waitFor(grid, recordAll);
        card(grid, GridText.class, recordAll).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        standIn.logIn("anna@example.org");
        loadAssistants();
        card(grid, GridText.class, recordAll).performClick();
        waitFor(grid, stop);
        assertTrue(standIn.server().assistants("anna@example.org").contains("genre:12"));

        card(grid, GridText.class, stop).performClick();
        waitFor(grid, recordAll);
        assertFalse(standIn.server().assistants("anna@example.org").contains("genre:12"));
    }

    @Test
    public void aGenreWithoutBroadcastsDrawsTheToggleOnAnAssistantsChange() {
        standIn.logIn("anna@example.org");
        Activity grid = launch(GenreActivity.class, GenreActivity.createIntent(app(), 73, "Oper", true));
        waitFor(grid, grid.getString(R.string.genres_no_broadcasts_available));
        assertEquals(0, count(grid, GridText.class));

        loadAssistants();
        waitFor(grid, grid.getString(R.string.genres_record_all));
        assertNotNull(card(grid, GridText.class, grid.getString(R.string.genres_record_all)).getMainImageView().getDrawable());
    }

    @Test
    public void aNetworkFailureOnTheGenresPageShowsTheNetworkMessage() {
        standIn.server().stop();
        Activity main = home();
        // the four rows of the first page fail first
        await(() -> ShadowToast.shownToastCount() == 4);
        homeFragment(main).setSelectedPosition(GENRES_PAGE);
        await(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(main.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }
}
