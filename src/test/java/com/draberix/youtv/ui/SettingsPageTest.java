/*
 * Checks the home screen's settings page at header position 5 (zero-based), shown by a
 * ChannelSettingsFragment. Its header title and cards switch with the session: log-in and
 * registration when logged out, profile and auto-download when logged in. Each card is checked
 * only by the activity it starts. The log-out card must clear the session in the app and on the
 * server, and remove the collection channel added during the test, leaving the channel ids that
 * existed before it.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.homeFragment;
import static com.draberix.youtv.Screens.openHomePage;
import static com.draberix.youtv.Screens.string;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.ChannelQueries;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

/**
 * The settings page of the home screen (header 6): its cards follow the log-in state, each opens
 * its screen, and the log-out card logs out here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsPageTest {
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity main;
    private HomeFragment home;

    /**
     * The home fragment swaps in the settings fragment after the header is selected, so the test
     * waits for it before reading cards.
     */
    private void openSettings() {
        main = openHomePage(5, string(R.string.settings));
        home = homeFragment(main);
        StandIn.idleUntil(() -> home.getMainFragment() instanceof ChannelSettingsFragment);
    }

    /** The title of the settings page's header. */
    private String header() {
        // Reads the header row at adapter position 5; trim drops the whitespace around the text.
        return texts(home.getHeadersFragment().getVerticalGridView().findViewHolderForAdapterPosition(5).itemView).trim();
    }

    /**
     * Returns the class name relative to the package, e.g. ".ui.LoginActivity". Each call consumes
     * one started intent, so clicks and checks alternate.
     */
    private String startedActivity() {
        return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void loggedOutCardsOpenLogInAndRegistration() {
        openSettings();
        assertEquals(string(R.string.login), header());
        assertFalse(texts(main).contains(string(R.string.profile)));
        click(main, string(R.string.login));
        assertEquals(".ui.LoginActivity", startedActivity());
        click(main, string(R.string.register));
        assertEquals(".ui.RegisterActivity", startedActivity());

        // a log-in elsewhere renames the header at once
        standIn.logIn("anna@example.org");
        StandIn.idleUntil(() -> string(R.string.settings).equals(header()));
    }

    @Test
    public void loggedInCardsOpenProfileAndAutoDownload() {
        // External storage is marked as mounted before the page opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        standIn.logIn("anna@example.org");
        openSettings();
        assertEquals(string(R.string.settings), header());
        assertFalse(texts(main).contains(string(R.string.register)));
        click(main, string(R.string.profile));
        assertEquals(".ui.ProfileActivity", startedActivity());
        click(main, string(R.string.auto_download));
        assertEquals(".ui.DownloadSettingsActivity", startedActivity());
    }

    @Test
    public void logOutEndsTheSessionAndRemovesCollectionChannels() {
        standIn.logIn("anna@example.org");
        openSettings();
        // The channel ids are taken before the collection channel is added, so the log-out can be
        // checked against them.
        Long[] filterChannels = ChannelQueries.getChannelIds(main);
        // The callback is ignored; the wait below polls the channel count instead.
        new ChannelManager(main).addCollectionChannel(501, "Tatort", channelId -> { });
        StandIn.idleUntil(() -> ChannelQueries.getChannelIds(main).length == filterChannels.length + 1);

        click(main, string(R.string.logout));
        StandIn.idleUntil(() -> texts(main).contains(string(R.string.register)));
        assertFalse(app().isLoggedIn());
        assertEquals(string(R.string.login), header());
        // Arrays.equals compares order as well, so the remaining channels must come back in the
        // same order.
        StandIn.idleUntil(() -> Arrays.equals(filterChannels, ChannelQueries.getChannelIds(main)));
        StandIn.idleUntil(() -> !sessionOpen());
    }

    /**
     * A failed request to the user endpoint surfaces from standIn.get as an AssertionError, read
     * here as the session being gone.
     */
    private boolean sessionOpen() {
        try {
            standIn.get("api/v2/user.json");
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
