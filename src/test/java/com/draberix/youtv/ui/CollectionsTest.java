/*
 * Tests the archive page of the home screen and the collection screen opened from it. The helpers
 * build shared state step by step. openArchive fills home and archive, openCollection fills
 * collection, activity and fragment from that page, and toMenu waits for the loaded rows before it
 * selects the menu row. Tests must call them in that order before they use those fields. The
 * server state comes from standIn. Downloads go straight into the DownloadStore singleton, which
 * the archive reads. channels() cross-checks the TV provider against ChannelPreferences, so waits
 * on it succeed only when both agree.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.all;
import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.card;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.headers;
import static com.draberix.youtv.Screens.ids;
import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.row;
import static com.draberix.youtv.Screens.shows;
import static com.draberix.youtv.Screens.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.support.v17.leanback.widget.ImageCardView;
import android.view.View;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.channels.ChannelPreferences;
import com.draberix.youtv.download.DownloadStartedEvent;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.Quality;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The archive page (header 3 of the home screen) and the collection screens it opens: anna's
 * assistant collection "Hafenwache" (501) and the compilation "Krimi-Abende" (502) she follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CollectionsTest {
    /**
     * Labels of the menu card that switch after each add or remove; the asserts use them to read
     * the card's current state.
     */
    private static final String ADD = "Zum Startbildschirm hinzufügen";
    private static final String REMOVE = "Vom Startbildschirm entfernen";

    @Rule
    public StandIn standIn = new StandIn();

    private final App app = app();
    /**
     * Every field below stays null until the helper that sets it has run in the current test.
     */
    private DownloadStore store;
    private ActivityController<MainActivity> home;
    private ArchiveFragment archive;
    private ActivityController<CollectionActivity> collection;
    private Activity activity;
    private CollectionFragment fragment;

    @Before
    public void setUp() {
        // Runs before every test, before any activity opens; the store is the same instance the
        // archive page reads, so downloads added through it appear on the page.
        Screens.tvProvider();
        Screens.onboarded();
        store = DownloadStore.getInstance(app);
    }

    private void openArchive() {
        home = StandIn.open(MainActivity.class, null);
        HomeFragment page = (HomeFragment) home.get().getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Position 2 is the third header, the archive; the page is swapped in after the selection,
        // so the test waits before looking for it.
        page.setSelectedPosition(2);
        idleFor(500);
        // The archive lives in the home fragment's child fragment manager, inside the leanback
        // scale frame.
        archive = (ArchiveFragment) page.getChildFragmentManager().findFragmentById(android.support.v17.leanback.R.id.scale_frame);
        // The collections row is never empty once loaded: when signed out it holds the sign-in
        // message, so this wait also ends without a login.
        StandIn.idleUntil(() -> row(archive.getAdapter(), "Sammlungen").size() > 0);
    }

    /** Opens a collection from the archive's last row, as logged-in anna. */
    private void openCollection(String title, Runnable meanwhile) {
        standIn.logIn("anna@example.org");
        openArchive();
        // Runs after the archive has listed its collections but before the card is clicked, so a
        // test can change what the server returns to the collection screen.
        meanwhile.run();
        // the last card of that title: the one in the collections row
        List<View> cards = all(home.get().getWindow().getDecorView(), v -> shows(v, title));
        click(cards.get(cards.size() - 1));
        // Opens the activity that the click asked for, with the same intent, as a real start
        // would.
        collection = StandIn.open(CollectionActivity.class, shadowOf(home.get()).getNextStartedActivity());
        activity = collection.get();
        fragment = (CollectionFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Clearing the queue means later getNextStartedActivity calls see only what the collection
        // screen started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Moves down to the menu row, the last one, once the recordings have loaded and the rows show. */
    private void toMenu() {
        // once the answer is in, the recorded row holds its recordings or the empty message, or a
        // toast tells the error
        StandIn.idleUntil(() -> row(fragment.getAdapter(), "Aufgenommen").size() > 0
                || ShadowToast.getTextOfLatestToast() != null);
        // The menu row is the adapter's last row; waiting afterwards lets the selection scroll
        // there.
        fragment.setSelectedPosition(fragment.getAdapter().size() - 1);
        idleFor(500);
    }

    private void delete(int button) {
        // Both delete outcomes pass through the same confirmation; the caller picks the button, so
        // BUTTON_NEGATIVE tests cancelling and BUTTON_POSITIVE the delete.
        click(activity, "Löschen");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Möchtest du diese Sammlung wirklich löschen?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    /** The launcher channels of the app named after the collection. */
    private int channels() {
        try (Cursor cursor = app.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            int count = 0;
            while (cursor.moveToNext()) {
                // Counts provider rows with the compilation's name; a second row with that name
                // would make the count 2.
                count += "Krimi-Abende".equals(cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))) ? 1 : 0;
            }
            // the channel's stored id goes after its provider row: counted once both agree
            boolean stored = ChannelPreferences.getChannelIdForCollection(app, 502) != -1;
            // Returns -1 while provider and preference disagree, so waiting for 0 or 1 needs both
            // to match: count 1 with no stored id gives -1, count 1 with a stored id gives 1,
            // count 0 with nothing stored gives 0, and count 0 with an id still stored gives -1.
            return stored == (count == 1) ? count : -1;
        }
    }

    /** A download of a broadcast of the server, as DownloadArchiveService stores it. */
    private BroadcastDownload download(int broadcastId, long downloadId) {
        // The title comes from the server so that click and card can find the download by that
        // title; the other fields only need to be valid.
        Broadcast broadcast = new Broadcast(broadcastId, standIn.server().broadcastTitle(broadcastId), "Folge", null, null,
                new ArrayList<>(), "Kanal", new Date(), new Date(), 0, 0, true, 0);
        // The last argument is the download id, which a later ACTION_DOWNLOAD_COMPLETE broadcast
        // names to mark this entry done.
        return new BroadcastDownload(broadcast, new BroadcastFile("/sdcard/" + broadcastId + ".mp4", 720, Quality.HD), downloadId);
    }

    /** Opens the archive as anna with an unfinished download in the store; returns its broadcast id. */
    private int openArchiveWithADownload() {
        standIn.logIn("anna@example.org");
        int id = standIn.server().broadcastId(6, -1, "17:30");
        // The status is left unchanged, so the entry counts as unfinished until the system reports
        // it done.
        store.addDownload(download(id, 7));
        openArchive();
        return id;
    }

    @Test
    public void archiveShowsDownloadsLatestRecordingsAndCollectionsAndOpensADownload() {
        standIn.logIn("anna@example.org");
        int id = standIn.server().broadcastId(6, -1, "17:30");
        BroadcastDownload download = download(id, 7);
        // Only a finished download opens its details with the stored file.
        download.setStatus(BroadcastDownload.Status.DOWNLOADED);
        store.addDownload(download);

        openArchive();
        StandIn.idleUntil(() -> row(archive.getAdapter(), "Neueste Aufnahmen").size() > 0);
        assertEquals(asList("Heruntergeladen", "Neueste Aufnahmen", "Sammlungen"), headers(archive.getAdapter()));
        assertEquals(asList(id), row(archive.getAdapter(), "Heruntergeladen"));
        List<Object> latest = ids(standIn.get("api/v2/recordings.json"), "recordings", "recorded", "archived");
        // The row shows at most the first 24 of the server's recorded and archived recordings, in
        // server order; Math.min covers a server with fewer.
        assertEquals(latest.subList(0, Math.min(24, latest.size())), row(archive.getAdapter(), "Neueste Aufnahmen"));
        // texts joins the shown strings with newlines, so this checks the header followed by both
        // collection cards and the subtitle of the assistant's collection.
        assertTrue(texts(home.get()).contains("Sammlungen\nHafenwache\nAufnahme-Assistent · 12 Aufnahmen\nKrimi-Abende\n"));

        // a finished download opens its details with the local file
        click(home.get(), standIn.server().broadcastTitle(id));
        Intent details = shadowOf(home.get()).getNextStartedActivity();
        assertTrue(details.getBooleanExtra("BroadcastStored", false));
        assertEquals(id, ((Broadcast) details.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void downloadsRowFollowsTheStoreAndTheDownloadEvents() {
        int id = openArchiveWithADownload();

        // still downloading: the plain details
        click(home.get(), standIn.server().broadcastTitle(id));
        // An unfinished download opens the ordinary details, without the BroadcastStored extra.
        assertFalse(shadowOf(home.get()).getNextStartedActivity().hasExtra("BroadcastStored"));
        // Stops and resumes the home activity, as when the user leaves the page and comes back.
        home.pause().stop().restart().start().resume();

        // the system reports the download complete: now the details with the file
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        idleFor(500);
        click(home.get(), standIn.server().broadcastTitle(id));
        assertTrue(shadowOf(home.get()).getNextStartedActivity().getBooleanExtra("BroadcastStored", false));

        // the downloads are deleted in the settings: back on the page, the row is gone
        store.removeDownload(id);
        // The store is read again on returning to the page; without the resume the old row would
        // still show.
        home.pause().stop().restart().start().resume();
        idleFor(500);
        assertEquals(asList("Neueste Aufnahmen", "Sammlungen"), headers(archive.getAdapter()));

        // a new download starts: one downloads row again
        int next = standIn.server().broadcastId(4, -1, "20:15");
        BroadcastDownload download = download(next, 8);
        store.addDownload(download);
        // There is no resume here: the posted event alone adds the row back at once.
        app.getEventBus().post(new DownloadStartedEvent(download));
        assertEquals(asList("Heruntergeladen", "Neueste Aufnahmen", "Sammlungen"), headers(archive.getAdapter()));
        assertEquals(asList(next), row(archive.getAdapter(), "Heruntergeladen"));
        // a recorded broadcast's download shows its state's badge
        ImageCardView card = card(home.get(), BroadcastDownload.class, standIn.server().broadcastTitle(next));
        // The badge reflects the download's status; an entry that has not finished shows the
        // clock.
        assertEquals(R.drawable.ic_clock, shadowOf(card.getBadgeImage()).getCreatedFromResId());
    }

    @Test
    public void downloadsRowIsFilledAgainWhenSignedInAgain() {
        int id = openArchiveWithADownload();

        // signed out, the row is emptied; signed in again, it shows the unchanged store
        app.clearLogin();
        home.pause().stop().restart().start().resume();
        assertEquals(asList(), row(archive.getAdapter(), "Heruntergeladen"));
        standIn.logIn("anna@example.org");
        home.pause().stop().restart().start().resume();
        assertEquals(asList(id), row(archive.getAdapter(), "Heruntergeladen"));
    }

    @Test
    public void signedOutArchiveAsksToSignIn() {
        openArchive();
        String signIn = app.getString(R.string.archive_not_signed_in);
        // Signed out, each row holds just one item, the sign-in message.
        assertEquals(asList(signIn), row(archive.getAdapter(), "Neueste Aufnahmen"));
        assertEquals(asList(signIn), row(archive.getAdapter(), "Sammlungen"));
    }

    @Test
    public void collectionShowsItsRecordingsAndOpensDetailsSettingsAndSearch() throws InterruptedException {
        openCollection("Hafenwache", () -> { });
        StandIn.idleUntil(() -> row(fragment.getAdapter(), "Aufgenommen").size() > 0);
        String json = standIn.get("api/v2/recordings.json?recording_collection_id=501");
        List<Object> recorded = ids(json, "recordings", "recorded", "archived");
        List<Object> queued = ids(json, "recordings", "queued");
        // The planned row shows the queued recordings in the reverse of the server's order.
        Collections.reverse(queued);
        assertEquals(recorded, row(fragment.getAdapter(), "Aufgenommen"));
        assertEquals(queued, row(fragment.getAdapter(), "Geplant"));

        // The details click needs the first card selected and its background loaded, or it would
        // reach another view.
        Screens.selectFirstCardAndAwaitBackground(activity);
        click(activity, "Hafenwache");
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The first recorded broadcast carries the collection's title, so clicking that text opens
        // its details.
        assertEquals(recorded.get(0), ((Broadcast) details.getSerializableExtra("Broadcast")).getId());

        toMenu();
        assertTrue(texts(activity).contains("Einstellungen\nLöschen\n" + ADD));
        click(activity, "Einstellungen");
        // Settings open the assistant behind the collection, id 301.
        assertEquals(301, shadowOf(activity).getNextStartedActivity().getIntExtra("ArgAssistantId", -1));

        // the search orb searches the collection
        activity.findViewById(android.support.v17.leanback.R.id.title_orb).performClick();
        Activity search = StandIn.open(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        SearchFragment results = (SearchFragment) search.getFragmentManager().findFragmentById(R.id.fragment_search);
        idleFor(500);
        Screens.submit(search, "hafen");
        StandIn.idleUntil(() -> results.getResultsAdapter().size() > 0);
        String title = "Aufnahmen zu „hafen“ in Hafenwache";
        assertEquals(asList(title), headers(results.getResultsAdapter()));
        assertEquals(ids(standIn.get("api/v2/recordings/search.json?title=hafen&recording_collection_id=501"),
                "broadcasts"), row(results.getResultsAdapter(), title));
    }

    @Test
    public void deletingAnAssistantsCollectionAsksFirstThenDeletesTheAssistant() {
        openCollection("Hafenwache", () -> { });
        toMenu();
        // Cancelling leaves the assistant of series 1 on the server.
        delete(DialogInterface.BUTTON_NEGATIVE);
        idleFor(500);
        assertEquals(asList("series:1"), standIn.server().assistants("anna@example.org"));

        delete(DialogInterface.BUTTON_POSITIVE);
        // Confirming closes the screen and deletes the assistant; the collection then drops out of
        // the server's list.
        StandIn.idleUntil(activity::isFinishing);
        assertEquals(asList(), standIn.server().assistants("anna@example.org"));
        assertFalse(standIn.get("api/v2/recording_collections.json").contains("\"id\":501"));
    }

    @Test
    public void anAssistantsCollectionLeftBeforeTheDeleteIsAnsweredIsDeletedAllTheSame() {
        openCollection("Hafenwache", () -> { });
        RecordingAssistantCache assistants = RecordingAssistantCache.getInstance(app);
        // Waits until the cache holds the assistant, so that its later removal shows that the
        // delete went through.
        StandIn.idleUntil(() -> assistants.findAssistant("series", "1") != null);
        toMenu();
        // the server answers only once the user has gone back
        standIn.withoutAnswers(() -> {
            delete(DialogInterface.BUTTON_POSITIVE);
            // The screen is destroyed while the delete still has no answer; the cache must still
            // lose the assistant once the answer comes.
            collection.pause().stop().destroy();
        });
        StandIn.idleUntil(() -> assistants.findAssistant("series", "1") == null);
        assertEquals(asList(), standIn.server().assistants("anna@example.org"));
    }

    @Test
    public void compilationGoesOnTheHomeScreenComesOffAndIsUnfollowedWithItsChannel() {
        openCollection("Krimi-Abende", () -> { });
        toMenu();
        // A followed compilation has no settings entry, only delete and add.
        assertTrue(texts(activity).contains("Löschen\n" + ADD));
        assertFalse(texts(activity).contains("Einstellungen"));

        click(activity, ADD);
        StandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE, request.intent.getAction());
        // The channel row and its stored id exist before the user has answered the request.
        assertEquals(1, channels());
        // the user agrees
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idleFor(500);
        // Agreeing shows the added toast and switches the menu card to remove.
        assertEquals(app.getString(R.string.channel_added), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(activity).contains("Löschen\n" + REMOVE));

        click(activity, REMOVE);
        // Removing deletes the provider row and the stored id, so the check passes only when both
        // are gone.
        StandIn.idleUntil(() -> channels() == 0);
        assertEquals(app.getString(R.string.channel_removed), ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertTrue(texts(activity).contains("Löschen\n" + ADD));

        // with a channel again, the collection is deleted
        click(activity, ADD);
        StandIn.idleUntil(() -> channels() == 1);
        delete(DialogInterface.BUTTON_POSITIVE);
        // Deleting a compilation that has a channel also removes that channel and unfollows the
        // compilation on the server.
        StandIn.idleUntil(() -> activity.isFinishing() && channels() == 0);
        assertEquals(asList(), standIn.server().followedCompilations("anna@example.org"));
    }

    @Test
    public void collectionLoadErrorsShowTheServersOrTheNetworksMessageAndKeepTheMenu() {
        // the assistant is deleted elsewhere while the archive shows its collection
        openCollection("Hafenwache", () -> {
            try {
                // Deletes assistant 301 on the server after the archive has listed its collection,
                // so the collection screen then asks for something that is gone.
                app.getRetrofit().create(RecordingAssistantService.class).deleteRecordingAssistant(301).execute();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Die Sammlung wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());

        // Reset so the next wait ends only on the new toast, not on the one already shown.
        ShadowToast.reset();
        openCollection("Krimi-Abende", standIn.server()::stop);
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        toMenu();
        click(activity, "Löschen");
        // After a failed load the menu still works, and delete still opens its dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
