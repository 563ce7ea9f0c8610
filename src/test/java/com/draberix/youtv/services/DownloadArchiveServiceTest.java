/*
 * Tests of DownloadArchiveService under Robolectric, with the app's settings and log-in set
 * through the StandIn rule. A job run reads the account's archived recordings from the server and
 * enqueues each one once with the system DownloadManager. It records each in DownloadStore and
 * posts events on the app's bus, which the test joins by registering itself so its two subscribers
 * collect them in order. A DOWNLOAD_COMPLETE broadcast then marks the matching stored download
 * DOWNLOADED. Other cases cover when a run ends at once, finishes or asks to be rescheduled, and
 * which pending jobs survive opening the main screen.
 */
package com.draberix.youtv.services;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.openHomePage;
import static com.draberix.youtv.Screens.pendingJobs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.draberix.youtv.App;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.download.DownloadCompleteEvent;
import com.draberix.youtv.download.DownloadStartedEvent;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.Quality;
import com.draberix.youtv.ui.MainActivity;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The background downloads: the archive job, the completion broadcast and the start's scheduling. */
@RunWith(RobolectricTestRunner.class)
public class DownloadArchiveServiceTest {
    /**
     * JUnit applies the rule around every test; the tests take the server, log-in and waiting used
     * below from it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Both fields take their value from app(): one is typed as Context for system services and one
     * as App for its settings and event bus.
     */
    private final Context context = app();
    private final App app = app();
    /**
     * Filled in arrival order by the two subscribers once a test registers this object on the bus;
     * tests index into it, so the order of posts matters.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onStarted(DownloadStartedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onCompleted(DownloadCompleteEvent event) {
        events.add(event);
    }

    /** Runs the job as the system does once its constraints hold; started: it goes on in the background. */
    private static ShadowJobService runJob(boolean started) {
        // A fresh service for every run, so only what persists outside it, such as the store's
        // entries and the app's settings, carries from one run to the next.
        DownloadArchiveService service = Robolectric.buildService(DownloadArchiveService.class).create().get();
        // onStartJob answers whether work goes on in the background; false means the job ended
        // then and there, and the caller's expectation is checked first.
        assertEquals(started, service.onStartJob(null));
        ShadowJobService job = shadowOf(service);
        // Only a started job is waited for, until the service reports it finished; the returned
        // shadow then holds the reschedule flag the tests assert.
        if (started) {
            StandIn.idleUntil(job::getIsJobFinished);
        }
        return job;
    }

    @Test
    public void jobDownloadsEachArchivedRecordingOnceInThePreferredQuality() {
        standIn.logIn("anna@example.org");
        app.setAutoDownloadEnabled(true);
        app.setPreferredQuality(Quality.HQ);
        // Registered before the first run so the start event of that run is collected.
        app.getEventBus().register(this);
        int archived = standIn.server().broadcastId(4, -1, "20:15"); // anna's archived recording

        // A run that fetched and enqueued successfully finishes without asking to be rescheduled.
        assertFalse(runJob(true).getIsRescheduleNeeded());
        DownloadStore store = DownloadStore.getInstance(context);
        BroadcastDownload download = store.getDownloads().get(0);
        assertEquals(1, store.getDownloads().size());
        assertEquals(archived, download.getId());
        assertEquals(BroadcastDownload.Status.DOWNLOADING, download.getStatus());
        // The expected name joins the id and the quality name: an id of 41301 at HQ gives
        // youtv/download-41301-HQ.mp4 under the public Downloads directory.
        String path = "youtv/download-" + archived + "-HQ.mp4";
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path).getPath(),
                download.getFile().getFile());
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(download.getDownloadId()));
        // The request goes to the server's base URL with the quality in lower case, e.g.
        // media/41301/hq.mp4.
        assertEquals(standIn.url() + "media/" + archived + "/hq.mp4", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith(path));
        assertTrue(events.get(0) instanceof DownloadStartedEvent);

        // a later run finds it in the store
        runJob(true);
        // Still one request and one event after the second run, so the stored entry kept the
        // recording from being enqueued twice.
        assertEquals(1, manager.getRequestCount());
        assertEquals(1, events.size());

        // the system tells of finished downloads: one the store doesn't know, then this one
        for (long id : new long[] {download.getDownloadId() + 100, download.getDownloadId()}) {
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Gives the broadcast's receiver its turn before the next id is sent.
            StandIn.idleUntil(() -> true);
        }
        assertEquals(2, events.size());
        assertTrue(events.get(1) instanceof DownloadCompleteEvent);
        assertEquals(BroadcastDownload.Status.DOWNLOADED, store.getDownloadById(download.getDownloadId()).getStatus());
    }

    @Test
    public void jobEndsWhenOffOrLoggedOutFinishesOnServerErrorsAndRetriesWhenUnreachable() {
        app.setAutoDownloadEnabled(true);
        // Auto download is on but nobody is logged in: the job ends at once.
        runJob(false);
        standIn.logIn("anna@example.org");
        app.setAutoDownloadEnabled(false);
        // Logged in but with auto download off: again the job ends at once.
        runJob(false);

        app.setAutoDownloadEnabled(true);
        // a session the server no longer knows: it answers 401
        app.setAuthToken("expired");
        // The 401 counts as finished work, so no reschedule is requested.
        assertFalse(runJob(true).getIsRescheduleNeeded());
        standIn.server().stop();
        // With the server stopped the request cannot be made, and the job asks to be run again.
        assertTrue(runJob(true).getIsRescheduleNeeded());
        // None of these runs got as far as storing a download.
        assertTrue(DownloadStore.getInstance(context).getDownloads().isEmpty());
    }

    @Test
    public void startWithAutoDownloadOffCancelsOnlyTheArchiveJobs() {
        DownloadArchiveService.scheduleArchive(context);
        openHomePage(0, "Produkte");
        Set<Integer> jobs = pendingJobs();
        // The set is the assertion message, so a failure shows which jobs were pending.
        assertTrue(jobs.toString(), jobs.contains(753) && jobs.contains(1001) && !jobs.contains(1) && !jobs.contains(2));

        StandIn.open(MainActivity.class, null);
        // Opening the main screen again must leave the pending set exactly as it was.
        assertEquals(jobs, pendingJobs());
    }
}
