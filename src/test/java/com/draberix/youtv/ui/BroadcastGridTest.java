/*
 * Tests the broadcast grid under Robolectric on a TV-sized landscape screen, with native graphics.
 * Each test opens BroadcastsGridActivity through one of its intent builders. It then runs the
 * looper through waitFor or tickUntil until a label or a toast appears, and checks the result
 * against the server state that standIn keeps. The "record all" tile is found as a GridText card
 * by its label. That label switches between the record-all and stop strings, so every click is
 * followed by waiting for the other label before the test asserts on the server's assistant list.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.card;
import static com.draberix.youtv.Screens.count;
import static com.draberix.youtv.Screens.loadAssistants;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.tickUntil;
import static com.draberix.youtv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.GridText;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The broadcast grids of a filter, a series or a compilation (BroadcastsGridActivity and
 * BroadcastsFragment) and their "record all" tile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BroadcastGridTest {
    /**
     * Shared by every test: it opens activities, logs users in, hands out the JSON the server
     * answers with and exposes the server's stored assistants for the assertions.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void recordAllAsksForLogInThenCreatesAndDeletesTheCompilationsAssistant() {
        // Nobody is logged in yet, so the first click on the tile must lead to the login screen
        // rather than to the server.
        Activity grid = StandIn.open(BroadcastsGridActivity.class,
                BroadcastsGridActivity.newRecordingCompilationIntent(app(), 3, "Familienkino")).get();
        // The tile's two labels come from the activity's resources, so the test follows whatever
        // text the app shows.
        String recordAll = grid.getString(R.string.assistant_record_all);
        String stop = grid.getString(R.string.assistant_stop_record_all);
        waitFor(grid, recordAll);
        JsonArray broadcasts = standIn.json("api/v2/recording_compilations/3/broadcasts.json").getAsJsonArray("broadcasts");
        // Looks up the card of the first broadcast the server lists for compilation 3, so the grid
        // must show the server's broadcasts beside the tile.
        card(grid, Broadcast.class, broadcasts.get(0).getAsJsonObject().get("title").getAsString());

        card(grid, GridText.class, recordAll).performClick();
        // The click started LoginActivity; no assistant was created on the way.
        Intent logIn = shadowOf(grid).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logIn.getComponent().getClassName());

        standIn.logIn("ben@example.org");
        // After the login the assistants cache is filled for the new account; the tile reads its
        // state from that cache.
        loadAssistants();
        card(grid, GridText.class, recordAll).performClick();
        waitFor(grid, stop);
        // The server now holds exactly one assistant, written as kind and id, here compilation 3.
        assertEquals("[compilation:3]", standIn.server().assistants("ben@example.org").toString());

        // The same tile now reads stop; clicking it deletes the assistant and the label returns to
        // record all.
        card(grid, GridText.class, stop).performClick();
        waitFor(grid, recordAll);
        assertEquals("[]", standIn.server().assistants("ben@example.org").toString());
    }

    @Test
    public void theTileFollowsTheAssistantsCache() {
        // anna records the series "Hafenwache" (1) already; the tile is built before the cache
        // has its list, and changes when the list arrives
        standIn.logIn("anna@example.org");
        Activity grid = StandIn.open(BroadcastsGridActivity.class,
                BroadcastsGridActivity.newSeriesIntent(app(), 1, "Hafenwache")).get();
        // The stop label can only appear after the cache got its list, because the tile was built
        // before that.
        waitFor(grid, grid.getString(R.string.assistant_stop_record_all));
        assertTrue(texts(grid).contains("Nebel über dem Kai"));

        card(grid, GridText.class, grid.getString(R.string.assistant_stop_record_all)).performClick();
        waitFor(grid, grid.getString(R.string.assistant_record_all));
        assertTrue(standIn.server().assistants("anna@example.org").isEmpty());
        // Switching back still leaves one tile: the change replaces the tile instead of adding a
        // second one.
        assertEquals(1, count(grid, GridText.class));
    }

    @Test
    public void anEmptyGridGetsOneTileThatFollowsTheCache() {
        standIn.logIn("anna@example.org");
        Activity grid = StandIn.open(BroadcastsGridActivity.class,
                BroadcastsGridActivity.newSeriesIntent(app(), 6, "Leuchtturmgeschichten")).get();
        // Series 6 has no broadcasts, so the grid shows its empty message, and it has no tile
        // while the cache has no list.
        waitFor(grid, grid.getString(R.string.series_no_broadcasts_available));
        assertEquals(0, count(grid, GridText.class));

        // Once the cache loads, the tile appears even in the empty grid.
        loadAssistants();
        waitFor(grid, grid.getString(R.string.assistant_record_all));
        card(grid, GridText.class, grid.getString(R.string.assistant_record_all)).performClick();
        waitFor(grid, grid.getString(R.string.assistant_stop_record_all));
        // The test checks with contains, not equals, because this account already records series
        // 1.
        assertTrue(standIn.server().assistants("anna@example.org").contains("series:6"));
        assertEquals(1, count(grid, GridText.class));
    }

    @Test
    public void anUnknownFilterShowsTheServersMessage() {
        Activity grid = StandIn.open(BroadcastsGridActivity.class,
                BroadcastsGridActivity.newFilterIntent(app(), 99, "Gibt es nicht")).get();
        // Waits, up to the bound of 50, until exactly one toast has been shown.
        tickUntil(50, () -> ShadowToast.shownToastCount() == 1);
        // For an unknown filter the toast repeats the server's own message, not a generic string.
        assertEquals("Der Filter wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
        // Object.class matches every card, so the grid stays completely empty.
        assertEquals(0, count(grid, Object.class));
    }

    @Test
    public void aNetworkFailureShowsTheNetworkMessage() {
        // With the server stopped the request fails before any answer arrives, so the generic
        // network message is shown instead of a server text.
        standIn.server().stop();
        Activity grid = StandIn.open(BroadcastsGridActivity.class,
                BroadcastsGridActivity.newFilterIntent(app(), 1, "Blockbuster")).get();
        tickUntil(50, () -> ShadowToast.shownToastCount() == 1);
        assertEquals(grid.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }
}
