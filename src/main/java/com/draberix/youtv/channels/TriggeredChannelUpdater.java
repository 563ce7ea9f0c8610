/*
 * Keeps one content-triggered job per preview channel that rebuilds the channel's programs when
 * anything under its provider URI changes. schedule replaces any existing job for the channel; a
 * triggered job runs UpdateProgramsTask on the shared single-thread executor and, when it
 * finishes, schedules the watch again, since a content-triggered job covers only the changes that
 * started it. A failed update asks JobScheduler for a retry.
 */
package com.draberix.youtv.channels;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.media.tv.TvContract;
import android.os.PersistableBundle;
import android.util.Log;

public class TriggeredChannelUpdater extends JobService {
    private UpdateProgramsTask updateTask;

    public static void schedule(Context context, long channelId) {
        ComponentName name = new ComponentName(context, TriggeredChannelUpdater.class);
        // Job ids are offset from the channel id, for example channel 5 uses job 1005, so each
        // channel has its own job; the long is cast down to int.
        JobInfo.Builder builder = new JobInfo.Builder(jobIdForChannel(channelId), name);
        // FLAG_NOTIFY_FOR_DESCENDANTS also fires on changes to URIs below the channel URI, not
        // only the channel row.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(android.support.media.tv.TvContractCompat.buildChannelUri(channelId),
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Zero delays let the job start as soon as a change is reported.
        builder.setTriggerContentMaxDelay(0);
        builder.setTriggerContentUpdateDelay(0);
        PersistableBundle extras = new PersistableBundle();
        extras.putLong(TvContract.EXTRA_CHANNEL_ID, channelId);
        builder.setExtras(extras);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancelling first drops any pending watch for this channel before the new one is
        // registered.
        scheduler.cancel(jobIdForChannel(channelId));
        scheduler.schedule(builder.build());
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onStartJob(final JobParameters params) {
        final long channelId = channelIdFromExtras(params);
        // -1 means the extras carry no channel id; returning false reports that no work is in
        // progress.
        if (channelId != -1) {
            Log.i("TriggeredChannelUpdater", "Update for channel " + channelId + " was triggered");
            updateTask = new UpdateProgramsTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(Boolean success) {
                    handleResult(success);
                }

                // Runs the base post-execute step, re-registers the content watch for this channel
                // and clears the field so onStopJob has nothing left to cancel.
                protected void handleResult(Boolean success) {
                    super.onPostExecute(success);
                    schedule(TriggeredChannelUpdater.this, channelId);
                    updateTask = null;
                    // Ask for a retry when the update has failed
                    jobFinished(params, !success);
                }
            };
            // Shares the executor with PeriodicChannelUpdater, so updates for all channels run one
            // at a time.
            updateTask.executeOnExecutor(ChannelExecutors.getExecutor(), channelId);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        // Returning true asks JobScheduler to reschedule the stopped job.
        return true;
    }

    private long channelIdFromExtras(JobParameters params) {
        return params.getExtras().getLong(TvContract.EXTRA_CHANNEL_ID, -1);
    }

    private static int jobIdForChannel(long channelId) {
        return (int) (1000 + channelId);
    }
}
