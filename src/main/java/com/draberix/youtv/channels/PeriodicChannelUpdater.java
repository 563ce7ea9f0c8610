/*
 * Polls the backend for recent recordings from a JobScheduler job and decides which preview
 * channels need their programs rebuilt. Each run schedules its successor under the same job id
 * with a five-minute minimum latency, so runs form a chain rather than a periodic job; after a
 * 401, later runs stop scheduling a successor until scheduleImmediate re-enables it. The response
 * goes to RecordingUpdateTask, which compares the first recording with the stored last one, prunes
 * hidden programs and queues UpdateProgramsTask on the shared single-thread executor for each
 * channel that needs it. onStopJob cancels the tasks this instance started.
 */
package com.draberix.youtv.channels;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.util.Log;

import com.draberix.youtv.App;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.models.Recording;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PeriodicChannelUpdater extends JobService {
    /**
     * One fixed id, so each schedule call replaces the pending check instead of adding another.
     */
    private final static int JOB_ID = 753;
    /**
     * 1000 * 60 * 5 = 300,000 ms, a five-minute minimum wait before the next check.
     */
    private final static long UPDATE_PERIOD_MS = 1000 * 60 * 5;

    /**
     * Static and volatile because it is shared by every service instance and by scheduleImmediate;
     * it is cleared after a 401.
     */
    private static volatile boolean rescheduleEnabled = true;

    /**
     * Taken from the job extras; true makes this run refresh every channel.
     */
    private boolean updateUnconditionally;
    private JobParameters jobParameters;
    private UpdateProgramsTask channelUpdateTask;
    private RecordingUpdateTask recordingUpdateTask;

    /**
     * Re-enables rescheduling, cancels the pending job and schedules one with no latency and the
     * unconditional flag, so every channel is refreshed on the next run.
     */
    public static void scheduleImmediate(Context context) {
        Log.d("PeriodicChannelUpdater", "Check for new recordings is scheduled for the nearest future");
        rescheduleEnabled = true;
        getJobScheduler(context).cancel(JOB_ID);
        scheduleJob(context, 0, true);
    }

    /**
     * Builds a one-shot job whose only condition is the minimum latency; the flag travels in the
     * extras for onStartJob to read.
     */
    private static void scheduleJob(Context context, long latency, boolean updateUnconditionally) {
        ComponentName checkerName = new ComponentName(context, PeriodicChannelUpdater.class);
        JobInfo.Builder channelCheckerBuilder = new JobInfo.Builder(JOB_ID, checkerName);
        channelCheckerBuilder.setTriggerContentMaxDelay(0);
        channelCheckerBuilder.setTriggerContentUpdateDelay(0);
        channelCheckerBuilder.setMinimumLatency(latency);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("update_unconditionally", updateUnconditionally);
        channelCheckerBuilder.setExtras(extras);
        getJobScheduler(context).schedule(channelCheckerBuilder.build());
    }

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A missing extra reads as false.
        updateUnconditionally = params.getExtras().getBoolean("update_unconditionally");
        jobParameters = params;
        Log.d("PeriodicChannelUpdater", "Checking if new recordings are available ...");
        RecordingService recordingService = ((App) getApplicationContext()).getRetrofit().create(RecordingService.class);
        // The request is asynchronous; returning true below keeps the job open until a callback or
        // RecordingUpdateTask calls jobFinished.
        recordingService.getRecentRecordings(1).enqueue(new Callback<Recording.Collection>() {
            @Override
            public void onResponse(Call<Recording.Collection> call, Response<Recording.Collection> response) {
                if (response.isSuccessful()) {
                    List<Recording> recordings = response.body().getRecorded();
                    updateRecordings(recordings);
                } else if (response.code() == 401 && rescheduleEnabled) {
                    // On the first 401 the channels are still processed with an empty list, so
                    // only program cleanup or an unconditional update can trigger a refresh. Other
                    // errors and network failures only log and end this run, because the next run
                    // is already scheduled.
                    updateRecordings(Collections.<Recording>emptyList());
                    rescheduleEnabled = false;
                    Log.d("PeriodicChannelUpdater", "Unauthorized. Update check rescheduling cancelled");
                } else {
                    // A 401 that arrives after rescheduling was already disabled also ends here.
                    jobFinished(params, false);
                }
            }

            @Override
            public void onFailure(Call<Recording.Collection> call, Throwable t) {
                Log.w("PeriodicChannelUpdater", "Polling of recorded broadcasts failed", t);
                jobFinished(params, false);
            }
        });
        // Schedule the next periodic check
        if (rescheduleEnabled) {
            scheduleJob(getApplicationContext(), UPDATE_PERIOD_MS, updateUnconditionally);
        }

        return true;
    }

    private void updateRecordings(List<Recording> recordings) {
        // The task captures the flag before it is cleared, so only this update sees it.
        recordingUpdateTask = new RecordingUpdateTask(getApplicationContext(), updateUnconditionally, recordings);
        recordingUpdateTask.execute();
        updateUnconditionally = false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (channelUpdateTask != null) {
            channelUpdateTask.cancel(true);
        }
        if (recordingUpdateTask != null) {
            recordingUpdateTask.cancel(true);
        }
        return true;
    }

    /**
     * Inner class so onPostExecute can end the job through the service's jobParameters.
     */
    private class RecordingUpdateTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private boolean updateUnconditionally;
        private List<Recording> recordings;

        private RecordingUpdateTask(Context context, boolean updateUnconditionally, List<Recording> recordings) {
            this.context = context;
            this.updateUnconditionally = updateUnconditionally;
            this.recordings = recordings;
        }

        @Override
        protected Void doInBackground(Void... params) {
            updateChannels();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The channels' updates go on in their own queued tasks; this run's check is done.
            jobFinished(jobParameters, false);
        }

        private void updateChannels() {
            boolean newRecordings = false;
            // Only the first recording of the list is checked; an empty list, as after a 401,
            // leaves newRecordings false.
            if (!recordings.isEmpty()) {
                Recording recording = recordings.get(0);
                if (ChannelPreferences.isNewRecording(context.getApplicationContext(), recording)) {
                    // Saving it here makes the next run see the same recording as old, so one
                    // recording triggers one refresh.
                    ChannelPreferences.saveLastRecording(context.getApplicationContext(), recording);
                    newRecordings = true;
                }
            }

            ChannelManager manager = new ChannelManager(context);
            for (Long channelId : ChannelQueries.getChannelIds(context)) {
                // removeNonBrowsablePrograms is evaluated first, so hidden programs are pruned in
                // every channel even when a refresh is already due. Example: with no new recording
                // and no unconditional flag, a channel is refreshed only if it had hidden
                // programs.
                if (manager.removeNonBrowsablePrograms(channelId) || newRecordings || updateUnconditionally) {
                    channelUpdateTask = new UpdateProgramsTask(context.getApplicationContext());
                    // These updates run one after another on the shared executor, together with
                    // those queued by TriggeredChannelUpdater.
                    channelUpdateTask.executeOnExecutor(ChannelExecutors.getExecutor(), channelId);
                }
            }
        }
    }
}
