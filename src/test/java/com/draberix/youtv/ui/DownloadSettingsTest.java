/*
 * Tests DownloadSettingsActivity: the auto-download switch with the job scheduling it drives, the
 * preferred quality, state restored after the process dies, and deleting all downloads. The pick
 * helper carries each step: it clicks an entry, waits for the choice to appear, clicks the choice,
 * then waits for the text that shows it took effect. Settings are read back from App and the jobs
 * from pendingJobs(), so each change is checked both on screen and in the app state.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.openHomePage;
import static com.draberix.youtv.Screens.pendingJobs;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.Quality;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/** The auto-download settings: the switch, the preferred quality, deleting all downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DownloadSettingsTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Both fields hold the same app object, once as a plain Context and once as App.
     */
    private final Context context = app();
    private final App app = app();

    private void pick(Activity settings, String action, String choice, String shown) {
        // Every wait is on shown text, so the final wait also confirms the screen returned to the
        // list with the new value.
        click(settings, action);
        StandIn.idleUntil(() -> texts(settings).contains(choice));
        click(settings, choice);
        StandIn.idleUntil(() -> texts(settings).contains(shown));
    }

    @Test
    public void settingsCardSwitchesAutoDownloadAndChoosesTheQuality() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        standIn.logIn("anna@example.org");
        app.setAutoDownloadEnabled(true);
        Activity main = openHomePage(5, "Automatischer Download");
        // the start schedules the archive jobs (1, 2) beside the launcher channels' jobs
        Set<Integer> jobs = pendingJobs();
        // The job list is the failure message, so a failed check shows every pending id.
        assertTrue(jobs.toString(), jobs.containsAll(Arrays.asList(1, 2, 753, 1001)));
        click(main, "Automatischer Download");

        Activity settings = Robolectric.buildActivity(DownloadSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIn.idleUntil(() -> texts(settings).contains("Alle Downloads löschen"));
        // The summaries show the enabled switch and HD as the starting values.
        assertTrue(texts(settings), texts(settings).contains("Automatischer Download aktiv\nJa\nBevorzugte Qualität\nHD\n"));

        pick(settings, "Automatischer Download aktiv", "Nein", "aktiv\nNein\n");
        assertFalse(app.isAutoDownloadEnabled());
        // only the archive jobs go; the launcher channels keep their update jobs
        jobs.remove(1);
        jobs.remove(2);
        // Comparing the whole remaining set proves that nothing else was cancelled.
        assertEquals(jobs, pendingJobs());

        pick(settings, "Bevorzugte Qualität", "Normale Qualität", "Qualität\nNormale Qualität\n");
        assertEquals(Quality.NQ, app.getPreferredQuality());

        pick(settings, "Automatischer Download aktiv", "Ja", "aktiv\nJa\n");
        // Switching back on schedules the archive jobs again.
        assertTrue(app.isAutoDownloadEnabled() && pendingJobs().containsAll(Arrays.asList(1, 2)));
    }

    @Test
    public void aSubStepComesBackAfterTheProcessWasKilled() {
        ActivityController<DownloadSettingsActivity> first = Robolectric.buildActivity(DownloadSettingsActivity.class,
                DownloadSettingsActivity.createIntent(context)).setup();
        StandIn.idleUntil(() -> texts(first.get()).contains("Alle Downloads löschen"));
        // Moves into the quality sub-step, so that it is the state which has to survive.
        click(first.get(), "Bevorzugte Qualität");
        StandIn.idleUntil(() -> texts(first.get()).contains("Normale Qualität"));
        Bundle state = new Bundle();
        // The state is saved after pause and before stop, as the system does before killing the
        // process.
        first.pause().saveInstanceState(state).stop().destroy();

        // a new process knows no static field of the old one
        ReflectionHelpers.setStaticField(DownloadSettingsActivity.class, "app", null);
        Activity again = Robolectric.buildActivity(DownloadSettingsActivity.class,
                DownloadSettingsActivity.createIntent(context)).setup(state).get();
        StandIn.idleUntil(() -> texts(again).contains("Normale Qualität"));
    }

    @Test
    public void deleteAllAsksFirstThenDeletesTheFilesAndTheStore() throws Exception {
        File file = new File(context.getFilesDir(), "download-41301-HQ.mp4");
        // The file must really exist so that the delete can be observed on disk.
        assertTrue(file.createNewFile());
        Broadcast broadcast = new Broadcast(41301, "Sturm über Lavanda", null, null, null, new ArrayList<>(),
                "Filmhaus", new Date(1000), new Date(2000), 0, 0, true, 0);
        DownloadStore store = DownloadStore.getInstance(context);
        // The store entry points at that file, so deleting everything must remove both.
        store.addDownload(new BroadcastDownload(broadcast, new BroadcastFile(file.getPath(), 720, Quality.HQ), 7L));

        Activity settings = Robolectric.buildActivity(DownloadSettingsActivity.class,
                DownloadSettingsActivity.createIntent(context)).setup().get();
        StandIn.idleUntil(() -> texts(settings).contains("Alle Downloads löschen"));
        // Answering no returns to the list and leaves the file and the store entry untouched.
        pick(settings, "Alle Downloads löschen", "Nein", "Bevorzugte Qualität");
        assertTrue(file.exists());
        assertEquals(1, store.getDownloads().size());

        // Answering yes deletes the file, empties the store and confirms with a toast.
        pick(settings, "Alle Downloads löschen", "Ja", "Bevorzugte Qualität");
        assertFalse(file.exists());
        assertTrue(store.getDownloads().isEmpty());
        assertEquals(context.getString(R.string.auto_download_delete_successful), ShadowToast.getTextOfLatestToast());
    }
}
