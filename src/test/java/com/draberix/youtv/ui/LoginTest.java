/*
 * Drives LoginActivity through e-mail log-in, the tutorial and set-password pages of its
 * ViewFlipper, Google sign-in results, and failed log-ins. Tests get an activity from
 * Screens.logIn with an e-mail and password or open the form directly. They then run the looper
 * until the activity finishes or its page changes, and read the outcome from the result code, the
 * latest toast, the app's log-in state and the server's account data. A successful log-in also
 * asks the launcher, through ACTION_REQUEST_CHANNEL_BROWSABLE, to show the channel stored as the
 * default channel id, and channelRequest digs that intent out of those started for a result.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.logIn;
import static com.draberix.youtv.Screens.string;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvContract;
import android.widget.ViewFlipper;

import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.channels.ChannelPreferences;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The log-in screen: e-mail log-in, the tutorial and set-password pages, Google sign-in, and the
 * recent-recordings launcher channel a log-in adds.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Provides the server, its accounts and its stop switch for the offline case.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        // The launcher channel that a log-in adds needs the TV provider registered first.
        Screens.tvProvider();
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, BaseLoginActivity.intentFor(app())).setup().get();
    }

    private static int page(Activity login) {
        // Page 0 is the form, 1 the tutorial and 2 set-password, as the tests wait for them.
        return ((ViewFlipper) login.findViewById(R.id.view_switcher)).getDisplayedChild();
    }

    /** The channel request a log-in sent last; it asks to show the recent-recordings channel. */
    private static Intent channelRequest(LoginActivity login) {
        ShadowActivity.IntentForResult started;
        // Takes started-for-result intents in order and discards any before the first channel
        // request, such as a sign-in intent.
        while ((started = shadowOf(login).getNextStartedActivityForResult()) != null) {
            if (TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        // No channel request queued fails the test.
        throw new AssertionError("no channel request");
    }

    @Test
    public void emailLogInStoresTheTokenAndAsksToShowTheRecentRecordingsChannel() {
        LoginActivity login = logIn("anna@example.org", "anna-pass1");
        StandIn.idleUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(string(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(app().isLoggedIn());
        long channelId = ChannelPreferences.getDefaultChannelId(app());
        // A log-in stores a positive default channel id.
        assertTrue(channelId > 0);
        // The default -2 fails the comparison if the extra is missing.
        assertEquals(channelId, channelRequest(login).getLongExtra(TvContract.EXTRA_CHANNEL_ID, -2));

        // a second log-in finds the channel there and asks for the same one
        LoginActivity again = logIn("anna@example.org", "anna-pass1");
        StandIn.idleUntil(again::isFinishing);
        // The second log-in must not create a new channel: the request carries the same id.
        assertEquals(channelId, channelRequest(again).getLongExtra(TvContract.EXTRA_CHANNEL_ID, -2));
    }

    @Test
    public void tutorialPageMarksTheTutorialSeenOnTheServer() {
        LoginActivity login = logIn("ben@example.org", "ben-pass1");
        // This account's log-in leads to the tutorial page instead of finishing.
        StandIn.idleUntil(() -> page(login) == 1);
        assertTrue(texts(login).contains(string(R.string.login_tutorial_message)));

        // the launcher answers the channel request while the tutorial shows
        shadowOf(login).receiveResult(channelRequest(login), Activity.RESULT_OK, null);
        // An OK answer from the launcher gives the channel_added toast.
        assertEquals(string(R.string.channel_added), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.button_watch_tutorial).performClick();
        StandIn.idleUntil(login::isFinishing);
        // Watching the tutorial finishes the log-in and marks the tutorial seen for the account on
        // the server.
        assertTrue(standIn.server().isTutorialSeen("ben@example.org"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void googleSignInOfANewAccountSetsItsPassword() {
        LoginActivity login = open();
        login.findViewById(R.id.button_login_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The Google button starts the sign-in for a result, answered below with the e-mail as
        // both extras.
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "dora@example.org")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "dora@example.org"));
        StandIn.idleUntil(() -> page(login) == 1);
        // The server created an account for the new address.
        assertTrue(standIn.server().hasAccount("dora@example.org"));

        login.findViewById(R.id.button_watch_tutorial).performClick();
        StandIn.idleUntil(() -> page(login) == 2);
        // The set-password page names the signed-in address in its message.
        assertTrue(texts(login).contains(String.format(string(R.string.login_set_password_message), "dora@example.org")));

        login.findViewById(R.id.button_set_password).performClick();
        StandIn.idleUntil(() -> true);
        // A click with nothing typed must leave the activity open.
        assertFalse(login.isFinishing());
        type(login, R.id.edit_text_set_password, "dora-pass1");
        login.findViewById(R.id.button_set_password).performClick();
        StandIn.idleUntil(login::isFinishing);
        // With a password typed, the click sets it and finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        LoginActivity byEmail = logIn("dora@example.org", "dora-pass1");
        // The new password then works for an e-mail log-in.
        StandIn.idleUntil(byEmail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(byEmail).getResultCode());
    }

    @Test
    public void googleSignInOfAKnownAccountLogsIn() {
        LoginActivity login = open();
        login.findViewById(R.id.button_login_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // cancelled: no account, no log-in, the button is usable again
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // After a cancel the Google button is enabled again and no one is logged in.
        assertTrue(login.findViewById(R.id.button_login_google).isEnabled());
        assertFalse(app().isLoggedIn());

        login.findViewById(R.id.button_login_google).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "anna@example.org")
                        .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "anna@example.org"));
        StandIn.idleUntil(login::isFinishing);
        // A known account finishes with RESULT_OK, and the app is logged in.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app().isLoggedIn());
    }

    @Test
    public void failedLogInsShowWhyAndStayOnTheForm() {
        LoginActivity wrong = logIn("anna@example.org", "wrong");
        // The server's message for a wrong password is shown as is, and the form's button is
        // usable again.
        StandIn.idleUntil(() -> "E-Mail-Adresse oder Passwort ist falsch.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wrong.findViewById(R.id.button_login).isEnabled());

        LoginActivity unverified = logIn("carla@example.org", "carla-pass1");
        // An unverified account gets another server message, matched by its beginning.
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Bitte bestätige zuerst"));

        standIn.server().stop();
        LoginActivity offline = logIn("anna@example.org", "anna-pass1");
        // With the server stopped, the app's own network string is shown.
        StandIn.idleUntil(() -> string(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));

        // None of the three failures finished its activity or left the form page.
        for (LoginActivity login : new LoginActivity[] {wrong, unverified, offline}) {
            assertFalse(login.isFinishing());
            assertEquals(0, page(login));
        }
        // No failed attempt logged the app in.
        assertFalse(app().isLoggedIn());
    }
}
