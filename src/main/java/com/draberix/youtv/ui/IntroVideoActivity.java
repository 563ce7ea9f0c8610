/*
 * Plays a bundled intro video, draws a progress bar and reveals a skip button after five seconds.
 * Playback starts from onPrepared, which also starts a 200 ms timer that moves to the UI thread to
 * update the bar. Completion, a playback error and the skip button all end in finish. finish is
 * overridden to store the current time under completed_onboarding_at, the key MainActivity checks
 * before showing this intro. onDestroy stops the timer and the pending button task.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

import java.util.Timer;
import java.util.TimerTask;

public class IntroVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {
    private VideoView videoView;
    private ProgressBar progressBar;
    private Timer progressTimer;
    private Handler handler;
    private ShowButtonRunnable showButtonTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        // Builds an android.resource URI from the package name and raw resource id so VideoView
        // can read the video from the app's own resources.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.intro_video;
        videoView.setVideoPath(uriPath);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        View skipButton = findViewById(R.id.button_skip);
        skipButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        showButtonTask = new ShowButtonRunnable(skipButton);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        startProgressTimer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        com.google.android.gms.analytics.Tracker analytics = ((App) getApplication()).getDefaultTracker();
        analytics.setScreenName("Intro - Completed");
        analytics.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        finish();
    }

    private void startProgressTimer() {
        // Cancels any earlier timer if onPrepared fires again, so only one timer ticks.
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        handler = new Handler();
        // The skip button appears 5000 ms after playback starts, not after the activity opens.
        handler.postDelayed(showButtonTask, 5000);

        progressTimer = new Timer();
        TimerTask progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view update is posted back to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        };
        progressTimer.schedule(progressTimerTask, 0, 200);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well; the intro simply closes.
        finish();
        return true;
    }

    private void updateProgress() {
        if (videoView != null && videoView.isPlaying()) {
            // Percent played: for example, 30000 ms into a 120000 ms video gives 30000*100/120000
            // = 25. Multiplying before dividing keeps integer division from rounding every value
            // to 0.
            int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_skip:
                com.google.android.gms.analytics.Tracker analytics = ((App) getApplication()).getDefaultTracker();
                analytics.setScreenName("Intro - Skip");
                analytics.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressTimer != null) {
            progressTimer.cancel();
        }

        if (handler != null) {
            // Drops the button task if the activity closes within the first five seconds.
            handler.removeCallbacks(showButtonTask);
        }

        if (videoView != null) {
            videoView = null;
        }
    }

    @Override
    public void finish() {
        // Every exit path runs through here, so completing, skipping or failing all count as
        // having seen the intro.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("completed_onboarding_at", System.currentTimeMillis());
        editor.apply();
        super.finish();
    }

    /**
     * Makes the skip button visible and gives it focus, so the next select press activates it.
     */
    private class ShowButtonRunnable implements Runnable {
        private View button;

        public ShowButtonRunnable(View button) {
            this.button = button;
        }

        @Override
        public void run() {
            this.button.setVisibility(View.VISIBLE);
            this.button.requestFocus();
        }
    }
}
