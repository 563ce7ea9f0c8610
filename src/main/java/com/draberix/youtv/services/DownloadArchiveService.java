/*
 * Runs as a JobScheduler job that keeps local downloads in step with the user's archived
 * recordings. scheduleArchive registers a periodic job and a one-off job; when either starts,
 * onStartJob checks that downloads are enabled and the user is signed in, then fetches the archive
 * asynchronously. Each recording with no matching stored download is handed to DownloadManager and
 * added to the DownloadStore together with its DownloadManager id. jobParameters and call are
 * shared between the job callbacks and the Retrofit callbacks.
 */
package com.draberix.youtv.services;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.draberix.youtv.App;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.download.DownloadStartedEvent;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Recording;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

@TargetApi(21)
public class DownloadArchiveService extends JobService implements Callback<Recording.Collection> {

    private App app;
    /**
     * Kept so the asynchronous Retrofit callbacks can call jobFinished for the job that started
     * the request.
     */
    private JobParameters jobParameters;
    /**
     * Held so onStopJob can cancel a request still in flight.
     */
    private Call<Recording.Collection> call;
    private DownloadStore downloadStore;

    public static void scheduleArchive(Context context) {
        ComponentName componentName = new ComponentName(context, DownloadArchiveService.class);

        // Job id 1 runs at most every 30 minutes (30 * 60 * 1000 ms), and only while charging,
        // idle and online.
        JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(true)
                .setPeriodic(30 * 60 * 1000)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);

        // The periodic job waits for an idle device, so a one-off job is also queued to sync
        // sooner.
        scheduleImmediate(context);
    }
    
    public static void scheduleImmediate(Context context) {
        ComponentName componentName = new ComponentName(context, DownloadArchiveService.class);

        // Id 2 differs from the periodic job, so scheduling it does not replace job 1, while
        // scheduling id 2 again replaces a pending one-off job; the 60-second override deadline
        // lets it run within a minute even before charging starts.
        JobInfo jobInfo = new JobInfo.Builder(2, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(true)
                .setMinimumLatency(0)
                .setOverrideDeadline(60 * 1000)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);

    }

    public static void cancelJobs(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels the archive jobs (ids 1 and 2) only; the launcher channels' update jobs stay.
        jobScheduler.cancel(1);
        jobScheduler.cancel(2);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        app = (App) getApplication();

        downloadStore = DownloadStore.getInstance(this);

        boolean started = false;

        if (app.isDownloadEnabled() && app.isSignedIn()) {
            Retrofit retrofit = app.getRetrofit();

            RecordingService service = retrofit.create(RecordingService.class);

            call = service.getArchivedRecordings();

            call.enqueue(this);
            started = true;
        } else {
            Log.d("DownloadArchiveService", "Download is not enabled, or the user is not signed in");
        }

        // Returning true tells the system that work continues in the enqueued callback, which must
        // end the job with jobFinished; false ends the job at once.
        return started;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (call != null) {
            call.cancel();
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    @Override
    public void onResponse(Call<Recording.Collection> call, Response<Recording.Collection> response) {
        if (response.isSuccessful()) {
            Recording.Collection body = response.body();

            startMissingDownloads(body.getAll());
        } else {
            // Nothing to download this time; the periodic job tries again.
            jobFinished(jobParameters, false);
        }
    }

    @Override
    public void onFailure(Call<Recording.Collection> call, Throwable t) {
        // A failed request asks the scheduler to retry the job under its backoff policy.
        jobFinished(jobParameters, true);
    }

    private void startMissingDownloads(ArrayList<Recording> recordings) {
        ArrayList<BroadcastDownload> downloads = downloadStore.getDownloads();
        ArrayList<Recording> missing = new ArrayList<>();

        for (Recording recording : recordings) {

            boolean found = false;
            for (BroadcastDownload download : downloads) {
                // A recording counts as already downloaded when a stored download has the same id;
                // for example recordings 4, 7 and 9 against a stored download 7 leave 4 and 9
                // missing.
                if (recording.getId() == download.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                missing.add(recording);
            }
        }

        if (missing.size() > 0) {
            Log.d("DownloadArchiveService", "Downloads missing: " + missing.size());

            for (Recording broadcast : missing) {
                startDownload(broadcast);
            }
        } else {
            Log.d("DownloadArchiveService", "No Downloads missing");

        }

        // Called once all missing downloads are enqueued; the transfers themselves continue in
        // DownloadManager after the job ends.
        jobFinished(jobParameters, false);
    }
    
    private void startDownload(Recording broadcast) {
        Log.d("DownloadArchiveService", "Starting Download: " + broadcast.getId());
        BroadcastFile file = null;

        if (broadcast.getFiles() != null) {

            BroadcastFiles files = new BroadcastFiles(broadcast.getFiles());
            // A recording with no file list leaves file null and is skipped; otherwise
            // BroadcastFiles picks the file for the preferred quality.
            file = files.getFileByPreferredQuality(app.getPreferredQuality());
        }

        if (file != null) {
            // For recording 42 in quality hd this gives download-42-hd.mp4 under youtv in the
            // public Downloads directory; absolutePath names the same location as a full path.
            String title = String.format("download-%s-%s.mp4", broadcast.getId(), file.getQuality());
            String path = "youtv" + File.separator + title;
            String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + path;
            Uri uri = Uri.parse(file.getFile());

            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
            request.setTitle(broadcast.getTitle());

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            long downloadId = dm.enqueue(request);

            BroadcastDownload broadcastDownload = new BroadcastDownload(
                    broadcast,
                    new BroadcastFile(
                            absolutePath,
                            file.getResolution(),
                            file.getQuality()),
                    downloadId
            );

            broadcastDownload.setFile(new BroadcastFile(
                    absolutePath,
                    file.getResolution(),
                    file.getQuality()));

            // The entry is stored right after enqueue so that a completion broadcast for this
            // download id can find it.
            downloadStore.addDownload(broadcastDownload);

            app.getEventBus().post(new DownloadStartedEvent(broadcastDownload));

            Log.d("DownloadArchiveService", "Download Started - " + downloadId);
        } else {
            Log.d("DownloadArchiveService", "File is not available");
        }
    }
}
