/*
 * Tests of BroadcastDetailsActivity and BroadcastGalleryActivity against the server that StandIn
 * runs, on a TV-sized landscape screen with native graphics. Each test opens the details screen
 * through open, which keeps the activity's controller in a field. logInThrough needs that field to
 * pause and stop the screen while the log-in screen covers it, then restart it with the result.
 * Actions are clicked by their visible labels and checked both on screen and in the server's
 * recording and assistant state. Broadcasts are fetched from the API up front, or opened by id
 * through a search-suggestion intent, which changes which answers arrive first.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.find;
import static com.draberix.youtv.Screens.logIn;
import static com.draberix.youtv.Screens.texts;
import static com.draberix.youtv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v17.leanback.app.DetailsFragment;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.ImageCardView;
import android.widget.TextView;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.download.ResumeTimeChangeEvent;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Quality;
import com.draberix.youtv.models.Recording;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CompletableFuture;

import okhttp3.OkHttpClient;

/**
 * The broadcast details screen against the stand-in server: anna has finished recordings of 41301
 * (archived, resume 1800 s) and 11307 (Hafenwache, whose series she records), a queued one of
 * 41501; nobody records 31500.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BroadcastDetailsTest {
    /**
     * The account logged in by most tests and the one whose recordings and assistants are read
     * back from the server.
     */
    private static final String ANNA = "anna@example.org";

    @Rule
    public StandIn standIn = new StandIn();

    private final App app = app();
    /**
     * Set by every call of open, so it always controls the screen opened last; logInThrough relies
     * on that.
     */
    private ActivityController<BroadcastDetailsActivity> controller;

    @Before
    public void setUp() {
        Screens.tvProvider();
    }

    @Test
    public void showsTheBroadcastItsRecordingAndSimilarBroadcasts() throws Exception {
        standIn.logIn(ANNA);
        // The broadcast is fetched up front and passed in the intent.
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(41301)));
        // Nicht mehr archivieren appears only once the archived recording has loaded along with
        // the broadcast.
        waitFor(details, "Nicht mehr archivieren");
        String screen = texts(details);
        assertTrue(screen, screen.contains("Der Kaffeekönig") && screen.contains("Ansehen")
                && screen.contains("Löschen") && screen.contains("Filmhaus"));
        // the similar row comes with its own answer, which may follow the recording's, and a
        // selection beyond the last row is dropped: wait until the row is there
        StandIn.idleUntil(() -> ((DetailsFragment) details.getFragmentManager()
                .findFragmentById(android.R.id.content)).getAdapter().size() > 1);
        // down to the similar row
        ((DetailsFragment) details.getFragmentManager().findFragmentById(android.R.id.content)).setSelectedPosition(1);
        waitFor(details, "Ähnliche Sendungen");

        // Clicks the first card in the window, which after the selection above belongs to the
        // similar row.
        find(details.getWindow().getDecorView(), v -> v instanceof ImageCardView).performClick();
        Intent similar = shadowOf(details).getNextStartedActivity();
        assertEquals(BroadcastDetailsActivity.class.getName(), similar.getComponent().getClassName());
        // A similar broadcast opens a new details screen for a different broadcast.
        assertNotEquals(41301, ((Broadcast) similar.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void opensTheBroadcastOfASearchSuggestionById() {
        // Opened by id without log-in: the screen fetches the broadcast itself and, with no
        // recording, offers to record and archive.
        Activity details = open(suggestion(31500));
        waitFor(details, "Das große Raten");
        assertTrue(texts(details).contains("Aufnehmen") && texts(details).contains("Archivieren"));
    }

    @Test
    public void withoutAnIdShowsTheErrorAndRequestsNothing() {
        // An intent with neither a broadcast nor data; open only sets its class.
        Activity details = open(new Intent());
        StandIn.idleUntil(() -> true);
        assertTrue(details.isFinishing());
        assertEquals(details.getString(R.string.broadcast_error_message), ShadowToast.getTextOfLatestToast());
        // The request list is the assertion message, so a stray broadcasts/ request is visible on
        // failure.
        assertTrue(standIn.server().requests().toString(), standIn.server().requests().stream()
                .noneMatch(r -> r.contains("broadcasts/")));
    }

    @Test
    public void theOverviewStaysAboveSimilarBroadcastsThatCameFirst() {
        // the broadcast's answer is held until the similar row is shown
        CompletableFuture<Void> similarShown = new CompletableFuture<>();
        // The interceptor blocks the thread running the call for the broadcast until the future
        // completes, so the similar row is answered first.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/41301.json")) {
                similarShown.join();
            }
            return chain.proceed(chain.request());
        }).build();
        // The app's Retrofit is replaced with one using the blocking client; apiService is cleared
        // so that a service built on the old Retrofit is not used for these requests.
        ReflectionHelpers.setField(app, "retrofit", app.getRetrofit().newBuilder().callFactory(client).build());
        ReflectionHelpers.setField(app, "apiService", null);
        DetailsFragment details = (DetailsFragment) open(suggestion(41301)).getFragmentManager()
                .findFragmentById(android.R.id.content);
        // One row means only the similar row is shown while the broadcast's answer is still held.
        StandIn.idleUntil(() -> details.getAdapter().size() == 1);
        similarShown.complete(null);
        StandIn.idleUntil(() -> details.getAdapter().size() == 2);
        // Arriving second, the overview row must still be inserted at index 0.
        assertTrue(details.getAdapter().get(0) instanceof DetailsOverviewRow);
    }

    @Test
    public void recordQueuesARecordingAndShowsTheFirstRecordingDialogUntilConfirmed() {
        standIn.logIn(ANNA);
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(31500)));
        click(details, "Aufnehmen");
        waitFor(details, "Löschen");
        // Record queues the recording on the server without archiving it.
        assertEquals("queued", standIn.server().recordingStatus(ANNA, 31500));
        assertTrue(standIn.get("api/v2/recordings/31500.json").contains("\"archive\":false"));

        // The first recording is followed by a dialog under the tag first-recording.
        DialogFragment dialog = (DialogFragment) details.getFragmentManager().findFragmentByTag("first-recording");
        TextView text = dialog.getDialog().findViewById(R.id.text_view_description);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Deine erste Aufnahme ist programmiert."));
        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        // Confirming stores the FirstRecording flag in the device preferences.
        assertTrue(prefs().getBoolean("FirstRecording", false));

        click(details, "Löschen");
        waitFor(details, "Aufnehmen");
        click(details, "Aufnehmen");
        waitFor(details, "Löschen");
        // With the flag set, recording again must not bring the dialog back; the idle lets any
        // dialog that would be added appear before the check.
        StandIn.idleUntil(() -> true);
        assertNull(details.getFragmentManager().findFragmentByTag("first-recording"));
    }

    @Test
    public void watchAsksWhereToResumeAndOpensPlayback() {
        standIn.logIn(ANNA);
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(41301)));
        click(details, "Ansehen");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The resume time of 1800 s is shown as 30:00.
        assertEquals("Du hast bis 30:00 gesehen. Möchtest du dort weitersehen?", shadowOf(question).getMessage());
        // The positive button resumes, so playback starts at 1800 with the broadcast's best file,
        // its HD one.
        press(question, AlertDialog.BUTTON_POSITIVE);

        Intent playback = shadowOf(details).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(1800, playback.getIntExtra("StartTime", -1));
        assertEquals(41301, ((Recording) playback.getSerializableExtra("Recording")).getId());
        assertTrue(((BroadcastFiles) playback.getSerializableExtra("BroadcastFiles")).getBestFile().getFile()
                .endsWith("media/41301/hd.mp4"));
    }

    @Test
    public void theResumeTimeOfPlaybackReachesTheResumeQuestion() {
        standIn.logIn(ANNA);
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(41301)));
        waitFor(details, "Ansehen");
        // An event for another broadcast leaves this one's resume time alone; only the second,
        // 2400 s, is shown as 40:00.
        app.getEventBus().post(new ResumeTimeChangeEvent(11307, 60));
        app.getEventBus().post(new ResumeTimeChangeEvent(41301, 2400));
        click(details, "Ansehen");
        assertEquals("Du hast bis 40:00 gesehen. Möchtest du dort weitersehen?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aDownloadOpenedFromTheArchivePlaysItsLocalFile() {
        standIn.logIn(ANNA);
        BroadcastFile local = new BroadcastFile("file:///sdcard/Movies/41301.mp4", 720, Quality.HQ);
        // A details screen opened for a local file plays that file instead of the server's.
        Activity details = open(BroadcastDetailsActivity.newFileIntent(app, broadcast(41301), local));
        click(details, "Ansehen");
        // The negative button starts from the beginning, giving StartTime 0.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent playback = shadowOf(details).getNextStartedActivity();
        assertEquals(0, playback.getIntExtra("StartTime", -1));
        assertEquals(local.getFile(), ((BroadcastFiles) playback.getSerializableExtra("BroadcastFiles"))
                .getBestFile().getFile());
    }

    @Test
    public void archiveUnarchiveAndDeleteChangeTheRecording() {
        standIn.logIn(ANNA);
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(11307)));
        click(details, "Archivieren");
        waitFor(details, "Nicht mehr archivieren");
        // Each click is checked against the server: archived, then back to recorded, then gone
        // after deleting.
        assertEquals("archived", standIn.server().recordingStatus(ANNA, 11307));
        click(details, "Nicht mehr archivieren");
        StandIn.idleUntil(() -> "recorded".equals(standIn.server().recordingStatus(ANNA, 11307)));
        waitFor(details, "Archivieren");

        click(details, "Löschen");
        waitFor(details, "Aufnehmen");
        // Without a recording there is nothing to watch.
        assertFalse(texts(details).contains("Ansehen"));
        assertNull(standIn.server().recordingStatus(ANNA, 11307));
    }

    @Test
    public void recordTheSeriesTogglesItsAssistant() {
        standIn.logIn(ANNA);
        // opened by id, the broadcast arrives before the assistants, and the label follows them
        Activity details = open(suggestion(11307));
        // The series is recorded at first, so the label offers to stop; stopping removes series:1
        // from the account's assistants and starting adds it back.
        click(details, "Serie nicht mehr aufnehmen");
        waitFor(details, "Serie aufnehmen");
        assertFalse(standIn.server().assistants(ANNA).contains("series:1"));
        click(details, "Serie aufnehmen");
        waitFor(details, "Serie nicht mehr aufnehmen");
        assertTrue(standIn.server().assistants(ANNA).contains("series:1"));
    }

    @Test
    public void theGalleryPagesThroughTheBroadcastsImages() {
        // The gallery works without log-in.
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(11307)));
        click(details, "Bilder");
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The gallery is built from the intent the details screen started.
        Activity gallery = Robolectric.buildActivity(BroadcastGalleryActivity.class, intent).setup().get();
        android.support.v4.view.ViewPager pager = gallery.findViewById(R.id.view_pager);
        StandIn.idleUntil(() -> pager.getAdapter() != null);
        // The broadcast has three images; the caption gives the position and the title, e.g. Bild
        // 3 von 3 after paging to index 2.
        assertEquals(3, pager.getAdapter().getCount());
        StandIn.idleUntil(() -> texts(gallery).contains("Bild 1 von 3: Hafenwache"));
        pager.setCurrentItem(2, false);
        StandIn.idleUntil(() -> texts(gallery).contains("Bild 3 von 3: Hafenwache"));
    }

    @Test
    public void theGalleryShowsServerAndNetworkErrors() {
        Activity unknown = Robolectric.buildActivity(BroadcastGalleryActivity.class,
                BroadcastGalleryActivity.newIntent(app, 99999)).setup().get();
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Die Sendung wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
        // A server error keeps the gallery open with the server's message, while a network failure
        // below closes it.
        assertFalse(unknown.isFinishing());

        standIn.server().stop();
        Activity offline = Robolectric.buildActivity(BroadcastGalleryActivity.class,
                BroadcastGalleryActivity.newIntent(app, 11307)).setup().get();
        StandIn.idleUntil(offline::isFinishing);
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutRecordAndArchiveAsksForLogInAndKeepsTheArchiveFlag() {
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(31500)));
        // Logged out, Archivieren starts the log-in screen for a result, titled with the
        // broadcast's name.
        click(details, "Archivieren");
        Intent login = logInThrough(details);
        assertEquals("Melde dich an, um „Das große Raten“ aufzunehmen.", login.getStringExtra("TITLE"));
        // After log-in the pending action is carried out; its recording must exist before it is
        // read back.
        StandIn.idleUntil(() -> standIn.server().recordingStatus(ANNA, 31500) != null);
        standIn.logIn(ANNA);
        // The recording made after log-in kept the archive flag of the clicked action.
        assertTrue(standIn.get("api/v2/recordings/31500.json").contains("\"archive\":true"));
    }

    @Test
    public void unarchiveAndWatchAreCarriedOutAfterLogIn() {
        standIn.logIn(ANNA);
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(41301)));
        waitFor(details, "Nicht mehr archivieren");
        // Logging out after the screen loaded makes the next click ask for log-in first.
        app.clearLogin();
        click(details, "Nicht mehr archivieren");
        logInThrough(details);
        // After log-in the unarchive is carried out without another click.
        StandIn.idleUntil(() -> "recorded".equals(standIn.server().recordingStatus(ANNA, 41301)));

        waitFor(details, "Ansehen");
        app.clearLogin();
        click(details, "Ansehen");
        logInThrough(details);
        // After log-in the watch action goes on to the resume question.
        StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PlaybackActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorsShowTheServersMessageOrTheNetworkMessage() {
        // This account's package has no long-term archive, and the server's message is shown as
        // is.
        standIn.logIn("ben@example.org");
        Activity details = open(BroadcastDetailsActivity.newIntent(app, broadcast(31500)));
        click(details, "Archivieren");
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Dein Paket „Basis“ hat kein Langzeitarchiv.", ShadowToast.getTextOfLatestToast());

        standIn.server().stop();
        open(suggestion(31500));
        // the recordings may change before the broadcast has arrived
        app.getBus().post(new RecordingsChangeEvent());
        // Whichever request fails first, the network message must be shown.
        StandIn.idleUntil(() -> app.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    private Broadcast broadcast(int id) {
        // Fetches the broadcast through the app's API service; an IOException fails the test, so
        // tests need not declare it.
        try {
            return app.getApiService().getBroadcast(id).execute().body().getBroadcast();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of a search suggestion: its data ends in the broadcast id. */
    private static Intent suggestion(int broadcastId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.draberix.youtv/broadcast/" + broadcastId));
    }

    private Activity open(Intent intent) {
        // Sets the class so intents with no component, such as a search suggestion or an empty
        // intent, still open the details screen.
        intent.setClass(app, BroadcastDetailsActivity.class);
        // setup takes the activity through create, start and resume; the controller is kept for
        // logInThrough.
        controller = Robolectric.buildActivity(BroadcastDetailsActivity.class, intent).setup();
        return controller.get();
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file in which the first-recording flag is stored.
        return app.getSharedPreferences("com.draberix.youtv.device", Context.MODE_PRIVATE);
    }

    /** Logs anna in on the log-in screen the details screen started, and hands it the result. */
    private Intent logInThrough(Activity details) {
        // Takes the log-in request the details screen started, then pauses and stops the screen as
        // the system would while another screen covers it.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        controller.pause().stop();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        // The log-in screen is filled in with ANNA's credentials; it must close with RESULT_OK.
        Activity login = logIn(request.intent, ANNA, "anna-pass1");
        StandIn.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is handed to the details screen before it is restarted and resumed, so it can
        // carry out the action that asked for log-in.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        // Returned so callers can check the extras, such as the log-in title.
        return request.intent;
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the button, then lets the work the click queued run before the test goes on.
        dialog.getButton(button).performClick();
        StandIn.idleUntil(() -> true);
    }
}
