/*
 * Drives RegisterActivity under Robolectric against the server behind the StandIn rule. Each test
 * fills the four form fields with Screens.type, clicks a button, and then waits with
 * StandIn.idleUntil for the answer to appear as a page switch or a toast. A successful
 * registration moves the view switcher to child 1 and leaves an account on the server. Rejected
 * requests and network failures leave it on child 0. The privacy and log-in buttons are checked
 * only through the intents they start.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.string;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Registration: the form, its success page with the resend button, the server's messages, the
 * privacy page and the way back to the log-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * JUnit needs the rule field to be public; the tests reach its server through
     * standIn.server().
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The activity is built from its own createIntent, and setup() takes it through create, start
     * and resume, so its views exist before any click.
     */
    private static RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class, RegisterActivity.createIntent(app())).setup().get();
    }

    /**
     * The fields are typed in form order. An empty string leaves a field blank, which the server
     * then rejects, as in the first-name case below.
     */
    private static void fill(RegisterActivity register, String first, String last, String email, String password) {
        type(register, R.id.edit_text_first_name, first);
        type(register, R.id.edit_text_last_name, last);
        type(register, R.id.edit_text_email, email);
        type(register, R.id.edit_text_password, password);
    }

    /**
     * Child 0 is the form and child 1 the success page with the resend button, as the assertions
     * read it.
     */
    private static int page(RegisterActivity register) {
        return ((ViewSwitcher) register.findViewById(R.id.view_switcher)).getDisplayedChild();
    }

    @Test
    public void registeringCreatesAnUnverifiedAccountWhoseMailCanBeSentAgain() {
        RegisterActivity register = open();
        fill(register, "Dora", "Klein", "dora@example.org", "dora-pass1");
        register.findViewById(R.id.button_register).performClick();
        // The page switches only once the server has answered, so the success text can be checked
        // only after this wait.
        StandIn.idleUntil(() -> page(register) == 1);
        assertTrue(texts(register).contains(string(R.string.register_successful)));
        assertTrue(standIn.server().hasAccount("dora@example.org"));

        register.findViewById(R.id.button_resend_verification).performClick();
        // The server's resend counter shows the request went out; the toast follows the answer, so
        // it gets its own wait.
        StandIn.idleUntil(() -> standIn.server().verificationResends("dora@example.org") == 1);
        StandIn.idleUntil(() -> string(R.string.register_verification_send).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rejectedRequestsShowTheServersMessages() {
        RegisterActivity register = open();
        // A blank first name, an address the server already knows and a four-character password
        // give three errors at once. All three appear in one toast, joined with commas.
        fill(register, "", "Klein", "anna@example.org", "kurz");
        register.findViewById(R.id.button_register).performClick();
        StandIn.idleUntil(() -> ("Vorname muss ausgefüllt werden, E-Mail ist bereits vergeben, "
                + "Passwort ist zu kurz (mindestens 6 Zeichen)").equals(ShadowToast.getTextOfLatestToast()));
        // Any rejection keeps the form on screen, so the user can correct it.
        assertEquals(0, page(register));

        // the resend button sends what the e-mail field holds now
        type(register, R.id.edit_text_email, "anna@example.org");
        // The resend request takes the current contents of the e-mail field, not the address of a
        // registration.
        register.findViewById(R.id.button_resend_verification).performClick();
        StandIn.idleUntil(() -> "Diese E-Mail-Adresse ist bereits bestätigt.".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the same valid form that succeeds in the first test now gets
        // only the generic network error toast.
        standIn.server().stop();
        fill(register, "Dora", "Klein", "dora@example.org", "dora-pass1");
        register.findViewById(R.id.button_register).performClick();
        StandIn.idleUntil(() -> string(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, page(register));
    }

    @Test
    public void privacyPageAndWayBackToTheLogIn() {
        RegisterActivity register = open();
        register.findViewById(R.id.button_privacy_gtc).performClick();
        // The privacy click only starts an intent, so the test builds WebViewActivity from that
        // intent itself.
        Intent privacy = shadowOf(register).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        assertTrue(texts(page).contains(string(R.string.privacy_gtc)));
        // The loaded URL is the resource URL plus the device language and a fixed platform, e.g.
        // "?locale=en&platform=androidtv" when the default locale is English.
        assertEquals(string(R.string.privacy_gtc_url) + "?locale=" + Locale.getDefault().getLanguage() + "&platform=androidtv",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Opening the privacy page keeps registration open, unlike the log-in button below, which
        // finishes it.
        assertFalse(register.isFinishing());

        register.findViewById(R.id.button_login).performClick();
        // The log-in button starts LoginActivity and finishes registration, so back does not
        // return to the form.
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }
}
