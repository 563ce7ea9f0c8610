/*
 * Tests of AssistantSettingsActivity on a TV-sized landscape screen: the form loads an assistant
 * from the server, shows its values and sends changes when Speichern is clicked. The helpers drive
 * the UI by its visible texts and treat the presence of Speichern as the sign that the main list
 * is showing. Results are checked against the server's own copy through onServer rather than
 * against the screen. Errors, from the server or from the network, appear as toasts, counted
 * across each test.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.all;
import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.find;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v17.leanback.app.BrowseFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.api.RecordingAssistantService;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A recording assistant's settings: they show what the server holds and save changes there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AssistantSettingsTest {
    /**
     * JUnit applies the rule around every test; it supplies the log-in, the server and the waiting
     * helpers used here.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = app();

    /**
     * Reads the assistant as the server holds it now, by fetching its JSON and taking the
     * recording_assistant object, so saved changes can be checked independently of the UI.
     */
    private JsonObject onServer(int id) {
        return standIn.json("api/v2/recording_assistants/" + id + ".json").getAsJsonObject("recording_assistant");
    }

    /**
     * The form is loaded once Speichern is among the texts; tests that expect loading to fail
     * build the activity themselves instead, since this wait would never end.
     */
    private static Activity open(Intent intent) {
        Activity settings = Robolectric.buildActivity(AssistantSettingsActivity.class, intent).setup().get();
        StandIn.idleUntil(() -> texts(settings).contains("Speichern"));
        return settings;
    }

    /** Picks an entry of a list preference; its choices open as a screen of their own. */
    private static void choose(Activity settings, String preference, String entry) {
        // The click opens the choices; the wait makes sure the entry is on screen before it is
        // clicked.
        click(settings, preference);
        StandIn.idleUntil(() -> texts(settings).contains(entry));
        click(settings, entry);
        // Choosing an entry returns to the main list, recognised by Speichern being shown again.
        StandIn.idleUntil(() -> texts(settings).contains("Speichern"));
    }

    /** Whether the switch or check box beside the text is on. */
    private static boolean checked(Activity settings, String text) {
        // Walks from the view showing the text up through its parents; the first ancestor whose
        // subtree holds a Checkable decides, and the first such Checkable is read, so each text
        // must sit closer to its own box than to any other.
        for (View view = find(settings.getWindow().getDecorView(), text); ; view = (View) view.getParent()) {
            List<View> boxes = all(view, inside -> inside instanceof Checkable);
            if (!boxes.isEmpty()) {
                return ((Checkable) boxes.get(0)).isChecked();
            }
        }
    }

    @Test
    public void collectionSettingsCardShowsTheAssistantAndSavesTheChanges() {
        // The collection screen and the settings are shown only to a logged-in account.
        standIn.logIn("anna@example.org");
        // anna's assistant 301 ("Hafenwache") and its collection 501, as CollectionActivity.createIntent packs them
        Activity collection = StandIn.open(CollectionActivity.class, new Intent(context, CollectionActivity.class)
                .putExtra("CollectionId", 501).putExtra("CollectionTitle", "Hafenwache")
                .putExtra("Type", "assistant").putExtra("TypeId", 301)).get();
        // Aufgenommen shows the rows have loaded; only then can the third row, with the settings
        // card, be selected.
        StandIn.idleUntil(() -> texts(collection).contains("Aufgenommen"));
        ((BrowseFragment) collection.getFragmentManager().findFragmentById(android.R.id.content)).setSelectedPosition(2, false);
        StandIn.idleUntil(() -> texts(collection).contains("Einstellungen"));
        click(collection, "Einstellungen");

        // as seeded: enabled, with notifications, no archive, no reruns, 0 to 24 Uhr, all channels
        Activity settings = open(shadowOf(collection).getNextStartedActivity());
        String shown = texts(settings);
        // texts joins the visible texts with line breaks in screen order, so each label must be
        // directly followed by its value.
        assertTrue(shown, shown.startsWith("Aufnahme-Assistent\n") && shown.contains("Von\n0 Uhr\nBis\n24 Uhr\nSender\n"));
        assertTrue(checked(settings, "Aktiv") && checked(settings, "Benachrichtigungen"));
        assertFalse(checked(settings, "Aufnahmen archivieren") || checked(settings, "Wiederholungen aufnehmen"));

        // Clicking the preference flips its box, turning reruns on.
        click(settings, "Wiederholungen aufnehmen");
        choose(settings, "Von", "6 Uhr");
        assertTrue(texts(settings).contains("Von\n6 Uhr\n"));
        // The channel choice opens as its own screen, where every channel starts checked.
        click(settings, "Sender");
        StandIn.idleUntil(() -> texts(settings).contains("Kinderland"));
        assertTrue(checked(settings, "Nordwelle") && checked(settings, "Kinderland"));
        // Unchecking one channel is the change expected to be missing from channel_ids below.
        click(settings, "Nordwelle");
        // Back needs both the down and the up event to leave the channel screen.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StandIn.idleUntil(() -> texts(settings).contains("Speichern"));
        click(settings, "Speichern");

        // A successful save closes the screen and confirms with a toast.
        StandIn.idleUntil(settings::isFinishing);
        assertEquals(context.getString(R.string.assistant_settings_saved), ShadowToast.getTextOfLatestToast());
        JsonObject saved = onServer(301);
        assertTrue(saved.get("reruns").getAsBoolean() && !saved.get("archive").getAsBoolean());
        assertEquals(6, saved.get("from_hour").getAsInt());
        assertEquals(24, saved.get("to_hour").getAsInt());
        // Channel ids are saved as strings, in this order, without the channel unchecked above.
        assertEquals("[\"1\",\"3\",\"4\",\"5\",\"6\"]", saved.get("channel_ids").toString());
    }

    @Test
    public void channelAssistantHasNoChannelChoice() throws Exception {
        standIn.logIn("anna@example.org");
        // The channel assistant is created through the API directly, and its returned id is
        // opened.
        int id = ((App) context).getRetrofit().create(RecordingAssistantService.class)
                .createRecordingAssistantByChannel("2").execute().body().getAssistant().getId();

        Activity settings = open(AssistantSettingsActivity.newIntent(context, id));
        // An assistant tied to a channel offers no channel choice, while the hours are still
        // shown.
        assertFalse(texts(settings).contains("Sender"));
        assertTrue(texts(settings).contains("Bis\n24 Uhr\n"));
    }

    @Test
    public void errorsShowTheServersMessageOrTheNetworkMessage() {
        standIn.logIn("anna@example.org");
        // Built directly rather than with open, since an unknown id never reaches the form and
        // open would keep waiting for Speichern.
        Activity unknown = Robolectric.buildActivity(AssistantSettingsActivity.class,
                AssistantSettingsActivity.newIntent(context, 999)).setup().get();
        // Toast counts accumulate over the whole test, hence the expected counts of 1, 2 and 3.
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Der Aufnahme-Assistent wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(unknown).contains("Speichern"));

        // an end before the start: the server refuses it
        Activity settings = open(AssistantSettingsActivity.newIntent(context, 301));
        choose(settings, "Von", "6 Uhr");
        // From 6 to 1 puts the end before the start, which the server refuses.
        choose(settings, "Bis", "1 Uhr");
        click(settings, "Speichern");
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Die Uhrzeiten müssen zwischen 0 und 24 Uhr liegen, der Beginn vor dem Ende.",
                ShadowToast.getTextOfLatestToast());
        // On a refused save the screen stays open and the server keeps its seeded start hour of 0.
        assertFalse(settings.isFinishing());
        assertEquals(0, onServer(301).get("from_hour").getAsInt());

        standIn.server().stop();
        // With the server stopped, merely loading the assistant fails with the network message.
        Robolectric.buildActivity(AssistantSettingsActivity.class, AssistantSettingsActivity.newIntent(context, 301)).setup();
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(context.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }
}
