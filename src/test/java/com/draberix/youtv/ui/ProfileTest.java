/*
 * Opens ProfileActivity for an account logged in on StandIn's server and checks what it shows
 * against the server's JSON, then edits fields and saves. The helper open waits until both
 * ViewSwitchers show their second child, which the tests treat as loaded, and text reads a
 * TextView by id. Saves are checked on the server's side, through the account under the new email
 * and the contents of user.json, and by logging in with the new password.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The profile: the subscription and the account as the server holds them, and saving changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public StandIn standIn = new StandIn();

    private ProfileActivity open(String email) {
        standIn.logIn(email);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.createIntent(app())).setup().get();
        // The profile and the subscription load separately, so the helper waits for both.
        StandIn.idleUntil(() -> shows(profile, R.id.view_switcher_profile) && shows(profile, R.id.view_switcher_subscription));
        return profile;
    }

    private static boolean shows(ProfileActivity profile, int switcher) {
        // Child 1 is treated as the loaded content.
        return ((ViewSwitcher) profile.findViewById(switcher)).getDisplayedChild() == 1;
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSubscriptionAndAccountAndSavesChanges() {
        ProfileActivity profile = open("anna@example.org");
        // The server's subscription runs 300 days from now; the date is formatted as
        // day.month.year, as the screen shows it.
        String validTo = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 300 * 86_400_000L));
        // The used quotas come from the served JSON, so they are not fixed in the test.
        JsonObject held = standIn.json("api/v2/subscription.json").getAsJsonObject("subscription");
        String shown = texts(profile);
        for (String line : new String[] {"Paket: Pro", "Gültig bis: " + validTo, "Verlängert sich automatisch: Ja",
                "7 Tage rückwirkend aufnehmen", "Aufnahmen: " + held.get("used_quota") + " von 200 belegt",
                "Archiv: " + held.get("longterm_archive_used_quota") + " von 20 belegt", "Anna", "Berger", "anna@example.org"}) {
            assertTrue(line + " in " + shown, shown.contains(line));
        }

        type(profile, R.id.edit_text_first_name, "Annika");
        type(profile, R.id.edit_text_email, "annika@example.org");
        profile.findViewById(R.id.button_save).performClick();
        // The email change reaches the server once an account with the new address exists there.
        StandIn.idleUntil(() -> standIn.server().hasAccount("annika@example.org"));
        assertTrue(standIn.get("api/v2/user.json").contains("\"first_name\":\"Annika\""));
        // The save button is enabled again once the save is done; the field then holds the saved
        // name.
        StandIn.idleUntil(() -> profile.findViewById(R.id.button_save).isEnabled());
        assertEquals("Annika", text(profile, R.id.edit_text_first_name));

        type(profile, R.id.edit_text_password, "annika-pass1");
        profile.findViewById(R.id.button_save).performClick();
        // A saved password clears the field.
        StandIn.idleUntil(() -> text(profile, R.id.edit_text_password).isEmpty());
        Screens.tvProvider();
        // Logging in with the new email and password shows that both changes reached the server;
        // RESULT_OK marks the successful login.
        LoginActivity login = Screens.logIn("annika@example.org", "annika-pass1");
        StandIn.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void withoutArchiveQuotaOnlyTheRecordingsQuotaShows() {
        ProfileActivity profile = open("ben@example.org");
        // For an account with no archive quota, only the recordings line shows and the archive
        // line is GONE.
        assertTrue(profile.findViewById(R.id.tv_recordings_quota).isShown());
        assertTrue(text(profile, R.id.tv_recordings_quota).startsWith("Aufnahmen: "));
        assertEquals(View.GONE, profile.findViewById(R.id.tv_archive_quota).getVisibility());
    }

    @Test
    public void aProfileThatCannotLoadShowsTheNetworkMessage() {
        standIn.logIn("anna@example.org");
        // The server stops after login, so loading the profile fails.
        standIn.server().stop();
        Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.createIntent(app())).setup();
        StandIn.idleUntil(() -> app().getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rejectedChangesShowTheServersMessage() {
        ProfileActivity profile = open("anna@example.org");
        type(profile, R.id.edit_text_email, "ben@example.org");
        type(profile, R.id.edit_text_password, "kurz");
        profile.findViewById(R.id.button_save).performClick();
        // The server rejects both the taken email and the four-letter password, and its two
        // messages show joined in one toast.
        StandIn.idleUntil(() -> "E-Mail ist bereits vergeben, Passwort ist zu kurz (mindestens 6 Zeichen)"
                .equals(ShadowToast.getTextOfLatestToast()));
        // After a rejection the button is enabled again, and the server keeps the account's old
        // email.
        assertTrue(profile.findViewById(R.id.button_save).isEnabled());
        assertFalse(standIn.get("api/v2/user.json").contains("ben@example.org"));
    }
}
