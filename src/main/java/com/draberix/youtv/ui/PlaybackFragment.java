package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.widget.ah;
import android.support.v17.leanback.widget.aj;
import android.support.v17.leanback.widget.ar;
import android.support.v17.leanback.widget.as;
import android.support.v17.leanback.widget.aw;
import android.support.v17.leanback.widget.bh;
import android.support.v17.leanback.widget.bi;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.bu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.x;
import com.google.android.exoplayer2.y;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.api.SkipsService;
import com.draberix.youtv.download.ResumeTimeChangeEvent;
import com.draberix.youtv.models.Ad;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Quality;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.helpers.AppPrompts;
import com.draberix.youtv.helpers.LogoutCallback;
import com.draberix.youtv.helpers.RecordingScheduler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaybackFragment extends android.support.v17.leanback.app.p
    implements android.support.v17.leanback.widget.h, SurfaceHolder.Callback, View.OnClickListener,
        View.OnKeyListener, s.a_2, x.b_2
{
    private App app;
    private Handler handler;
    private SurfaceView surfaceView;
    private ProgressBar bufferingIndicator;
    private AspectRatioFrameLayout videoFrame;
    private Recording recording;
    private BroadcastFiles broadcastFiles;
    private BroadcastFile currentFile;
    private Timer saveProgressTimer;

    private android.support.v17.leanback.widget.d rowsAdapter;
    private android.support.v17.leanback.widget.d controlsAdapter;
    private android.support.v17.leanback.widget.d qualityAdapter;
    private android.support.v17.leanback.widget.d similarBroadcastsAdapter;
    private android.support.v17.leanback.widget.d similarRecordingsAdapter;

    private bh.e playPauseAction;
    private bh.a_2 fastForwardAction;
    private bh.f rewindAction;
    private bh playbackRow;

    private android.support.v17.leanback.widget.b_2 hdAction;
    private android.support.v17.leanback.widget.b_2 hqAction;
    private android.support.v17.leanback.widget.b_2 nqAction;
    private android.support.v17.leanback.widget.b_2 adAction;

    private Button skipAdButton;

    private x player;
    private com.google.android.exoplayer2.d.h bandwidthMeter;
    private com.google.android.exoplayer2.j.h dataSourceFactory;

    private boolean recordingStarted = false;

    private Timer controlsTimer;
    private Timer resumeTimer;

    /**
     * The play state DelayedResumeTask applies once the debounce ends.
     */
    private boolean resumeAfterSeek = false;
    private long seekStartPosition;
    private Timer seekTimer;

    /**
     * Index into ads of the last ad whose button was shown.
     */
    private Integer activeAdIndex;

    private Runnable progressUpdater;
    private MediaSession mediaSession;
    private MediaController mediaController;
    /**
     * A single final instance, so onDetach unregisters exactly what onAttach registered.
     */
    private final MediaController.Callback mediaControllerCallback = new MediaControllerCallback();

    private Call<BroadcastsResponse> broadcastsCall;
    private Call<Recording.Collection> recordingsCall;
    private Call<Ad.Collection> adsCall;

    private RecordingScheduler watchProgressStore = new RecordingScheduler();

    /**
     * One shared instance, so removeCallbacks can cancel a pending auto-hide.
     */
    private Runnable hideAdRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideSkipAdButton();
        }
    };

    private int startTime = 0;
    private ArrayList<Ad> ads = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The session must exist before the next line runs, because the controller read back here
        // is the one setupMediaSession installed on the activity.
        setupMediaSession();

        mediaController = getActivity().getMediaController();
        mediaController.registerCallback(mediaControllerCallback);
    }

    private void setupMediaSession()
    {
        // Only one session exists per fragment. releaseResources nulls it, and only a later
        // onAttach creates a new one.
        if (mediaSession == null) {
            mediaSession = new MediaSession(getActivity(), "YOUTV");
            mediaSession.setCallback(new SessionCallback());
            mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            );
            mediaSession.setActive(true);
            getActivity().setMediaController(new MediaController(getActivity(), mediaSession.getSessionToken()));
            // Publishing STATE_NONE at once means getPlayerState sees a state from the start.
            updatePlaybackState(PlaybackState.STATE_NONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
        // recording and broadcastFiles are used later without null checks, so the intent must
        // carry both.
        recording = (Recording) getActivity().getIntent().getSerializableExtra("Recording");
        broadcastFiles = (BroadcastFiles) getActivity().getIntent().getSerializableExtra("BroadcastFiles");
        startTime = getActivity().getIntent().getIntExtra("StartTime", 0);

        // These views come from the activity's layout and must exist when onCreate runs.
        surfaceView = (SurfaceView) getActivity().findViewById(R.id.surface_view);
        bufferingIndicator = (ProgressBar) getActivity().findViewById(R.id.buffering);
        videoFrame = (AspectRatioFrameLayout) getActivity().findViewById(R.id.video_frame);
        skipAdButton = (Button) getActivity().findViewById(R.id.button_skip_ad);

        skipAdButton.setOnClickListener(this);
        skipAdButton.setOnKeyListener(this);

        surfaceView.getHolder().addCallback(this);
        handler = new Handler();

        surfaceView.post(new Runnable()
        {
            @Override
            public void run()
            {
                //Keep focus away from the video surface
                surfaceView.setFocusable(false);
                surfaceView.setFocusableInTouchMode(false);
            }
        });

        c_(1);
        a_(true);

        // setupRows must come before setCurrentFile, because refreshQualityIcons uses the quality
        // actions and adapters created there.
        setupRows();

        bandwidthMeter = new com.google.android.exoplayer2.d.c_2();
        dataSourceFactory = new com.google.android.exoplayer2.j.h("YOUTV ExoPlayer");

        loadBroadcasts();
        loadRecordings();
        loadAds();
        AppPrompts.incrementRatingCounter(getActivity());

        // This is the only startup path that creates the player. setPlaying must follow it,
        // otherwise it would publish only STATE_NONE.
        setCurrentFile(broadcastFiles.getBestFile());
        setPlaying(true);
    }

    private void loadBroadcasts()
    {
        broadcastsCall = app.getBroadcastService().getSimilarBroadcasts(recording.getId());
        broadcastsCall.enqueue(new Callback<BroadcastsResponse>()
        {
            @Override
            public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response)
            {
                // On success, the body is used without a null check.
                if(response.isSuccessful())
                    addSimilarBroadcasts(response.body().getBroadcasts());
            }

            @Override
            public void onFailure(Call<BroadcastsResponse> call, Throwable t)
            {
                // onDestroy cancels these calls, and that cancellation also arrives here. The
                // toast is skipped for it.
                if(!call.isCanceled())
                    Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadRecordings()
    {
        recordingsCall = app.getRetrofit().create(RecordingService.class).getSimilarRecordings(recording.getId());
        recordingsCall.enqueue(new Callback<Recording.Collection>()
        {
            @Override
            public void onResponse(Call<Recording.Collection> call, Response<Recording.Collection> response)
            {
                if(response.isSuccessful())
                    addSimilarRecordings(response.body().getAll());
            }

            @Override
            public void onFailure(Call<Recording.Collection> call, Throwable t)
            {
                if(!call.isCanceled())
                    Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadAds()
    {
        adsCall = app.getRetrofit().create(SkipsService.class).getSkips(recording.getId());
        adsCall.enqueue(new Callback<Ad.Collection>()
        {
            @Override
            public void onResponse(Call<Ad.Collection> call, Response<Ad.Collection> response)
            {
                // An empty list leaves ads null, so updateSkipAdVisibility returns early.
                if (response.isSuccessful() && response.body().getAll().size() > 0) {
                    ads = response.body().getAll();
                }
            }

            @Override
            public void onFailure(Call<Ad.Collection> call, Throwable t)
            {
                //Failures are ignored silently
            }
        });
    }


    @Override
    public void a(bl.a_2 itemViewHolder, Object item, bu.b_2 rowViewHolder, Object row)
    {
        if(item instanceof Broadcast)
        {
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item);

            // The card image is shared with the details screen under the transition name "hero".
            android.support.v4.app.b_2 options = android.support.v4.app.b_2.a(getActivity(),
                ((aj) itemViewHolder.y).getMainImageView(),
                "hero"
            );

            startActivity(intent, options.a());
        }
    }

    /**
     * currentFile must be set first, because both refreshQualityIcons and preparePlayer read it.
     */
    private void setCurrentFile(BroadcastFile file)
    {
        currentFile = file;
        refreshQualityIcons();
        preparePlayer(true);
    }

    /**
     * The first call creates the player, registers both listeners, applies startTime and prepares
     * it. Later calls reuse the same player with the new source.
     */
    private void preparePlayer(boolean playWhenReady)
    {
        com.google.android.exoplayer2.g.d mediaSource = new com.google.android.exoplayer2.g.d(
            Uri.parse(this.currentFile.getFile()),
            this.dataSourceFactory,
            this.bandwidthMeter,
            null,
            null
        );

        if (player == null) {
            player = g_2.a(new d_2(getActivity()), new com.google.android.exoplayer2.i.b_2(),
                new com.google.android.exoplayer2.c_2());
            player.a((s.a_2) this);
            player.a((x.b_2) this);

            //startTime is in seconds, the player seeks in milliseconds
            player.a(1000 * startTime);

            player.a(mediaSource);
        } else {
            player.a(mediaSource, false, false);
        }

        player.a(playWhenReady);
    }

    /**
     * Only one controls timeout is pending at a time. Each call pushes it back to a fresh 1000 ms.
     */
    private void startControlsTimer()
    {
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }

        controlsTimer = new Timer();
        controlsTimer.schedule(new ControlsTimeoutTask(), 1000);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        if (view.getId() == R.id.button_skip_ad) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && c()) {
                c(true);
                skipAdButton.clearFocus();
                return true;
            }

            if (!c() && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN))
            {
                b(true);
                skipAdButton.clearFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * Timer tasks run on a background thread. The handler, created in onCreate, moves the work to
     * the main thread, where the player and views are touched.
     */
    private class ControlsTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onControlsTimeout();
                }
            });
        }
    }

    private void onControlsTimeout()
    {
        setPlaying(true);
        
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }
    }

    /**
     * A burst of fast-forward or rewind presses is reported once: seekStartPosition is taken only
     * from the first call, while each later call within 30 seconds cancels the pending report and
     * reschedules it with its own target. For example, three presses report the first call's start
     * and the third call's target, 30 seconds after the third press.
     */
    private void scheduleSeekTimer(long startPosition, long newPosition)
    {
        if (seekTimer == null) {
            seekStartPosition = startPosition;
        } else {
            seekTimer.cancel();
            seekTimer = null;
        }

        seekTimer = new Timer();
        seekTimer.schedule(new SeekTask(newPosition), 30000);
    }

    private class SeekTask extends TimerTask
    {
        private long targetPosition;

        private SeekTask(long targetPosition)
        {
            this.targetPosition = targetPosition;
        }

        @Override
        public void run()
        {
            // Positions are in milliseconds and are reported in whole seconds. The long division
            // truncates, so 12999 ms is sent as 12.
            Log.d("SEEK", "from " + seekStartPosition / 1000L + " to: " + targetPosition / 1000L);
            app.getRetrofit().create(SkipsService.class)
                .reportSeek(recording.getId(), Math.round(seekStartPosition / 1000L),
                    Math.round(targetPosition / 1000L)).enqueue(new LogoutCallback());
            // This runs on the timer thread. Clearing the field lets the next burst capture a
            // fresh start position.
            seekTimer = null;
        }
    }

    /**
     * The position is in seconds, as are each ad's from and to values. The button is offered only
     * from 10 seconds after an ad starts until 15 seconds before it ends. For an ad from 300 to
     * 420, that is positions 310 through 405.
     */
    private void updateSkipAdVisibility(long position)
    {
        if (ads == null || ads.size() == 0) {
            return;
        }

        boolean collision = false;

        for (int i = 0; i < ads.size(); i++) {
            if (position < (ads.get(i).getFrom() + 10) || position > (ads.get(i).getTo() - 15)) {
                continue;
            }

            collision = true;

            // activeAdIndex is never cleared. Once an ad's button has been shown, later ticks
            // inside the same window only refocus it and never reopen it, even after the 25 second
            // auto-hide.
            if ((activeAdIndex != null && activeAdIndex == i) || skipAdButton.getVisibility() == View.VISIBLE) {
                if (!c()) {
                    skipAdButton.requestFocus();
                }

                return;
            }

            skipAdButton.setVisibility(View.VISIBLE);

            if (!c()) {
                skipAdButton.requestFocus();
            }

            activeAdIndex = i;
            handler.postDelayed(hideAdRunnable, 25000);
        }

        // If the position is outside every window, a visible button is hidden early. activeAdIndex
        // keeps its value.
        if (skipAdButton.getVisibility() == View.VISIBLE && collision == false) {
            hideSkipAdButton();
        }

    }

    /**
     * Jumps to the end of the active ad. A to value of 420 seeks to 420000 ms.
     */
    private void skipCurrentAd()
    {
        if (activeAdIndex == null || ads == null || ads.size() == 0 || player == null) {
            return;
        }

        player.a(ads.get(activeAdIndex).getTo() * 1000L);
        hideSkipAdButton();
    }

    private void hideSkipAdButton()
    {
        skipAdButton.setVisibility(View.GONE);
        handler.removeCallbacks(hideAdRunnable);
    }

    /**
     * A 400 ms debounce: rapid play/pause presses collapse into a single setPlaying call that uses
     * the latest resumeAfterSeek.
     */
    private void scheduleResume()
    {
        if (resumeTimer != null) {
            resumeTimer.cancel();
            resumeTimer = null;
        }

        resumeTimer = new Timer();
        resumeTimer.schedule(new DelayedResumeTask(), 400);
    }

    private class DelayedResumeTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setPlaying(resumeAfterSeek);

                    resumeTimer.cancel();
                    resumeTimer = null;
                }
            });
        }
    }

    private class SessionCallback extends MediaSession.Callback
    {
        @Override
        public void onPlay()
        {
            setPlaying(true);
        }

        @Override
        public void onPause()
        {
            setPlaying(false);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            boolean handled = false;

            // Keys other than 85, 89 and 90, and intents with other actions, return false.
            if (mediaButtonEvent.getAction() != null && mediaButtonEvent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                switch (event.getKeyCode()) {
                    case 85: //media play/pause
                        // Each press schedules the opposite of the current state. In any other
                        // state the press is ignored but still reported as handled.
                        if (getPlayerState() == PlaybackState.STATE_PAUSED) {
                            resumeAfterSeek = true;
                            scheduleResume();
                        } else if (getPlayerState() == PlaybackState.STATE_PLAYING) {
                            resumeAfterSeek = false;
                            scheduleResume();
                        }

                        handled = true;
                        break;

                    case 89: //media rewind
                        onRewind();
                        handled = true;

                        break;

                    case 90: //media fast forward
                        onFastForward();
                        handled = true;

                        break;

                    default:
                        break;
                }
            }

            return handled;
        }

        @Override
        public void onSeekTo(long newPosition)
        {
            seekTo(newPosition);
        }

        @Override
        public void onFastForward()
        {
            // Fast-forward does nothing until player.f() is positive. seekTo clamps to that same
            // value.
            if (player != null && player.f() > 0) {
                //Force playback pause while seeking
                onPause();

                long newPosition = player.g() + 10000;

                //Report fast-forwarding state while seeking
                updatePlaybackState(PlaybackState.STATE_FAST_FORWARDING);

                seekTo(newPosition);
                startControlsTimer(); //Resumes playback after one second
                scheduleSeekTimer(player.g(), newPosition);
            }
        }

        @Override
        public void onRewind()
        {
            if (player != null) {
                //Force playback pause while seeking
                onPause();

                // The target may be negative near the start. seekTo clamps it to 0.
                long newPosition = player.g() - 10000;

                //Report rewinding state while seeking
                updatePlaybackState(PlaybackState.STATE_REWINDING);

                seekTo(newPosition);
                startControlsTimer(); //Resumes playback after one second
                scheduleSeekTimer(player.g(), newPosition);
            }
        }

        /**
         * Track skipping is mapped to 10 second steps, because there is only one item to play.
         */
        @Override
        public void onSkipToNext()
        {
            onFastForward();
        }

        @Override
        public void onSkipToPrevious()
        {
            onRewind();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_skip_ad:
                skipCurrentAd();
                break;

        }
    }

    private class MediaControllerCallback extends MediaController.Callback
    {
        @Override
        public void onPlaybackStateChanged(PlaybackState state)
        {
            // The play/pause action and the progress row are updated only from here. Whatever
            // updatePlaybackState publishes is what the controls show.
            int playerState = state.getState();

            if (playerState == PlaybackState.STATE_PLAYING) {
                a_(true);
                playPauseAction.c(1);
                playPauseAction.a(playPauseAction.b(1));
                removeAction(playPauseAction);

            } else if (playerState == PlaybackState.STATE_PAUSED) {
                a_(false);
                playPauseAction.c(0);
                playPauseAction.a(playPauseAction.b(0));
                removeAction(playPauseAction);
            }

            // Every non-NONE state is published only while player is non-null, which player.h()
            // below relies on.
            if (playerState != PlaybackState.STATE_NONE) {

                int position = (int) state.getPosition();
                PlaybackFragment.this.playbackRow.b(position);
                PlaybackFragment.this.playbackRow.c((int) PlaybackFragment.this.player.h());

            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata)
        {
            rebuildPlaybackRow();
        }
    }

    /**
     * UI actions go through the transport controls rather than calling setPlaying directly. They
     * therefore reach SessionCallback in the same way as commands from other media session
     * clients.
     */
    private void togglePlayback(boolean playPause)
    {
        if (playPause)
            mediaController.getTransportControls().play();
        else
            mediaController.getTransportControls().pause();
    }

    /**
     * Playback starts only when playing is true and the published state is not PLAYING. Every
     * other call with a player present, including playing=true while already PLAYING, takes the
     * pause branch.
     */
    private void setPlaying(boolean playing)
    {
        if (player == null) {
            updatePlaybackState(PlaybackState.STATE_NONE); //No player yet

        } else if (playing && getPlayerState() != PlaybackState.STATE_PLAYING) {
            player.a(true);
            updatePlaybackState(PlaybackState.STATE_PLAYING);

        } else {
            player.a(false);
            updatePlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    private void fastForward2()
    {
        mediaController.getTransportControls().fastForward();
    }

    private void rewind2()
    {
        mediaController.getTransportControls().rewind();
    }

    /**
     * Clamps into the range 0 to player.f(). With f() at 3600000, a target of 3605000 becomes
     * 3600000, and -4000 becomes 0.
     */
    private void seekTo(long newPosition)
    {
        if (newPosition > player.f()) {
            player.a(player.f()); //Clamp to the end of the recording

        } else if (newPosition < 0) {
            player.a(0L);

        } else {
            player.a(newPosition);
        }
    }

    /**
     * The speed is always 1.0, even for the fast-forwarding and rewinding states.
     */
    private void updatePlaybackState(int state)
    {
        long position = player != null ? PlaybackFragment.this.player.g() : 0;

        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(getPlaybackActions(state));

        builder.setState(state, position, 1.0f);

        if (mediaSession != null) {
            mediaSession.setPlaybackState(builder.build());
        }
    }

    /**
     * Reads back the last state published through updatePlaybackState, using the activity's
     * controller. Returns STATE_NONE when detached or when nothing has been published.
     */
    private int getPlayerState()
    {
        int state = PlaybackState.STATE_NONE;
        Activity activity = PlaybackFragment.this.getActivity();

        if (activity != null) {
            PlaybackState catchup = activity.getMediaController().getPlaybackState();
            if (catchup != null) {
                state = catchup.getState();
            }
        }

        return state;
    }

    private long getPlaybackActions(int state)
    {
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;

        if (state == PlaybackState.STATE_PLAYING) {
            actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH
                            | PlaybackState.ACTION_PAUSE;
        }

        return actions;
    }

    /**
     * Reposts itself every 1000 ms on the main thread. It stops once playbackRow.h() is positive
     * and no greater than the position.
     */
    private void scheduleProgressUpdate()
    {
        if (progressUpdater == null) {
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    long duration = playbackRow.h();
                    int position = (int) player.g();

                    playbackRow.b(position);

                    if (player != null) {
                        // Integer division turns the position into the whole seconds that
                        // updateSkipAdVisibility expects.
                        PlaybackFragment.this.updateSkipAdVisibility(PlaybackFragment.this.player.g() / 1000);
                    }

                    int bufferedPosition = (int) player.h();
                    playbackRow.c(bufferedPosition);

                    if (duration > 0 && duration <= position) {
                        cancelProgressUpdate();

                    } else {
                        scheduleProgressUpdate();
                    }
                }
            };
        }

        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * removeCallbacks drops every pending post of this runnable. Nulling it makes the next
     * schedule build a new one.
     */
    private void cancelProgressUpdate()
    {
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
    }

    private void setupRows()
    {
        android.support.v17.leanback.widget.j controlsPresenterSelector = new android.support.v17.leanback.widget.j();

        bi controlsPresenter = new bi(new BroadcastPresenter());
        controlsPresenter.a(getActivity().getResources().getColor(R.color.primaryDark));
        controlsPresenter.b(getActivity().getResources().getColor(R.color.accent));

        Activity activity = getActivity();

        final android.support.v17.leanback.widget.l rowActions = new android.support.v17.leanback.widget.l();
        controlsAdapter = new android.support.v17.leanback.widget.d(rowActions);
        qualityAdapter = new android.support.v17.leanback.widget.d(rowActions);

        playPauseAction = new bh.e(getActivity());
        fastForwardAction = new bh.a_2(activity);
        rewindAction = new bh.f(activity);

        controlsAdapter.b(rewindAction);
        controlsAdapter.b(playPauseAction);
        controlsAdapter.b(fastForwardAction);

        // The array is indexed by Quality ordinal, so its order must follow the enum's order.
        String[] qualities = getResources().getStringArray(R.array.qualities);

        adAction  = new android.support.v17.leanback.widget.b_2(3L);
        adAction.a(qualities[Quality.AD.ordinal()]);
        adAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_ad));

        nqAction = new android.support.v17.leanback.widget.b_2(2L);
        nqAction.a(qualities[Quality.NQ.ordinal()]);
        nqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_nq));

        hqAction  = new android.support.v17.leanback.widget.b_2(1L);
        hqAction.a(qualities[Quality.HQ.ordinal()]);
        hqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hq));

        hdAction  = new android.support.v17.leanback.widget.b_2(0L);
        hdAction.a(qualities[Quality.HD.ordinal()]);
        hdAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hd));

        // Only available qualities get a button. All four actions still exist, because the click
        // handler and refreshQualityIcons use every one of them.
        for(Quality quality : broadcastFiles.getAvailableQualities())
        {
            addQualityAction(quality);
        }

        controlsPresenter.a(new aw() {
            @Override
            public void a(android.support.v17.leanback.widget.b_2 action)
            {
                // The click listener tells actions apart only by comparing a() values, so the
                // actions above must each yield a different one.
                if (action.a() == PlaybackFragment.this.playPauseAction.a()) {
                    PlaybackFragment.this.togglePlayback(PlaybackFragment.this.playPauseAction.f() == 0);

                } else if (action.a() == PlaybackFragment.this.fastForwardAction.a()) {
                    PlaybackFragment.this.fastForward2();

                } else if (action.a() == PlaybackFragment.this.rewindAction.a()) {
                    PlaybackFragment.this.rewind2();
                } else if (action.a() == PlaybackFragment.this.hdAction.a()) {
                    PlaybackFragment.this.playQuality(Quality.HD);
                } else if (action.a() == PlaybackFragment.this.hqAction.a()) {
                    PlaybackFragment.this.playQuality(Quality.HQ);
                } else if (action.a() == PlaybackFragment.this.nqAction.a()) {
                    PlaybackFragment.this.playQuality(Quality.NQ);
                } else if (action.a() == PlaybackFragment.this.adAction.a()) {
                    PlaybackFragment.this.playQuality(Quality.AD);
                }

                if (action instanceof bh.c_2) {
                    PlaybackFragment.this.removeAction(action);
                }
            }
        });

        controlsPresenterSelector.a(bh.class, controlsPresenter);

        controlsPresenterSelector.a(ar.class, new as());

        rowsAdapter = new android.support.v17.leanback.widget.d(controlsPresenterSelector);
        setupPlaybackRow();

        a(rowsAdapter);
        a(this);
    }

    /**
     * All four icons are first reset to inactive, then only the current quality is marked.
     */
    public void refreshQualityIcons()
    {
        Activity activity = getActivity();
        adAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_ad));
        nqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_nq));
        hqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hq));
        hdAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hd));

        switch (currentFile.getQuality())
        {
            case AD:
                adAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_ad_active));
                break;

            case NQ:
                nqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_nq_active));
                break;

            case HQ:
                hqAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hq_active));
                break;

            case HD:
                hdAction.a(android.support.v4.a.b_2.a(activity, R.drawable.quality_hd_active));
                break;
        }

        removeAction(adAction);
        removeAction(nqAction);
        removeAction(hqAction);
        removeAction(hdAction);
    }

    private void playQuality(Quality quality)
    {
        setCurrentFile(broadcastFiles.getFileByQuality(quality));
    }

    private void addQualityAction(Quality quality)
    {
        switch (quality)
        {
            case HD:
                qualityAdapter.b(hdAction);
                break;
            case HQ:
                qualityAdapter.b(hqAction);
                break;
            case NQ:
                qualityAdapter.b(nqAction);
                break;
            case AD:
                qualityAdapter.b(adAction);
                break;
        }
    }

    /**
     * The playback row must be the first item in rowsAdapter. resetPlaybackRow and
     * rebuildPlaybackRow address it at index 0.
     */
    private void setupPlaybackRow()
    {
        playbackRow = new bh(recording);
        rowsAdapter.b(playbackRow);

        //Set row to zero state
        resetPlaybackRow();

        playbackRow.a(controlsAdapter);
        playbackRow.b(qualityAdapter);
    }

    private void removeAction(android.support.v17.leanback.widget.b_2 action)
    {
        int index = controlsAdapter.a(action);

        if (index >= 0) {
            controlsAdapter.a(index, 1);

        } else {
            index = qualityAdapter.a(action);

            if (index >= 0) {
                qualityAdapter.a(index, 1);
            }
        }
    }

    private void resetPlaybackRow()
    {
        //Set row to zero state
        playbackRow.b(0L);
        playbackRow.c(0L);
        rowsAdapter.a(0, 1); //Refresh the playback row
    }

    /**
     * The row at index 0 is replaced with a new object built from the recording and player.f().
     * Player must be non-null here. The adapters are attached again because the new row has none.
     */
    private void rebuildPlaybackRow()
    {
        playbackRow = new bh(recording);
        playbackRow.a(player.f());
        rowsAdapter.b(0, playbackRow);

        //Set row to zero state
        resetPlaybackRow();

        playbackRow.a(controlsAdapter);
        playbackRow.b(qualityAdapter);
    }

    private void addSimilarBroadcasts(ArrayList<Broadcast> broadcasts)
    {
        if(!broadcasts.isEmpty())
        {
            similarBroadcastsAdapter = new android.support.v17.leanback.widget.d(new BroadcastCardPresenter(getActivity()));
            similarBroadcastsAdapter.a(0, broadcasts);

            ah header = new ah(getString(R.string.similar_broadcasts));
            rowsAdapter.b(new ar(header, similarBroadcastsAdapter));
        }
    }

    private void addSimilarRecordings(ArrayList<? extends Broadcast> recordings)
    {
        if(!recordings.isEmpty())
        {
            similarRecordingsAdapter = new android.support.v17.leanback.widget.d(new BroadcastCardPresenter(getActivity()));
            similarRecordingsAdapter.a(0, recordings);

            ah header = new ah(getString(R.string.similar_recordings));
            // Similar recordings always go directly under the playback row. Similar broadcasts are
            // appended, so their position depends on which response arrives first.
            rowsAdapter.a(1, new ar(header, similarRecordingsAdapter));
        }
    }

    private void saveWatchProgress()
    {
        if (player == null) {
            return;
        }

        // The cast binds before the division, so the millisecond value is narrowed to int first.
        // For example, 125400 ms saves 125 seconds.
        int progress = (int) player.g() / 1000;
        app.getEventBus().post(new ResumeTimeChangeEvent(recording.getId(), progress));

        app.getRetrofit().create(RecordingService.class).updateRecordingResumeTime(recording.getId(), progress).enqueue(new LogoutCallback());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Saves progress every 60 seconds on the main thread, starting 60 seconds after onStart.
        // onStop cancels it.
        saveProgressTimer = new Timer();
        saveProgressTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        saveWatchProgress();
                    }
                });
            }
        }, 60000, 60000);
    }

    @Override
    public void onStop()
    {
        // After releaseResources, player stays null until setCurrentFile runs again, and
        // mediaSession stays null until onAttach runs again.
        cancelProgressUpdate();
        releaseResources();
        
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (recordingsCall != null) {
            recordingsCall.cancel();
        }

        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }

        if (adsCall != null) {
            adsCall.cancel();
        }

        if (handler != null) {
            handler.removeCallbacks(hideAdRunnable);
        }

        cancelProgressUpdate();
        releaseResources();
    }

    @Override
    public void onPause()
    {
        // Progress is saved before any pausing below, so the stored time matches the position the
        // user left.
        saveWatchProgress();

        if (recording != null && player != null) {
            watchProgressStore.scheduleRecordingJob(
                getActivity().getApplicationContext(),
                recording,
                player.g(),
                player.f()
            );
        }

        // The value 3 is the one treated as ready in the state listener. While it holds, the
        // fragment asks to stay visible behind other activities. On Amazon devices, or when the
        // request is refused, playback is paused.
        if (player != null && player.a() == 3) {
            boolean isAmazon = Build.MANUFACTURER.equalsIgnoreCase("amazon");
            boolean visibleBehind = getActivity().requestVisibleBehind(true);

            if (isAmazon || !visibleBehind) {
                setPlaying(false);
            }

        } else {
            // In any other state, the visible-behind request is withdrawn.
            getActivity().requestVisibleBehind(false);
        }

        super.onPause();
    }

    /**
     * Every step is guarded and nulls its field. onStop followed by onDestroy therefore releases
     * each item only once.
     */
    private void releaseResources()
    {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (saveProgressTimer != null) {
            saveProgressTimer.cancel();
            saveProgressTimer = null;
        }

        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }

        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }

        if (player != null) {
            player.b();
            player.c();
            player = null;
        }
    }

    //Exo Player Events

    @Override
    public void a(y timeline, Object manifest)
    {
    }

    @Override
    public void a(com.google.android.exoplayer2.g.n trackGroups, com.google.android.exoplayer2.i.f trackSelections)
    {
    }

    @Override
    public void a(boolean playWhenReady)
    {
    }

    @Override
    public void a(int playbackState)
    {
    }

    /**
     * Metadata is sent only on the first ready state. Progress polling is scheduled on every ready
     * state.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState)
    {
        switch (playbackState) {
            case 2: //buffering
                bufferingIndicator.setVisibility(View.VISIBLE);
                break;

            case 4: //ended
                // The scheduled job is removed only when playback reaches the end.
                watchProgressStore.removeRecordingJob(getActivity().getApplicationContext(), recording);
                getActivity().finish();
                break;

            case 3: //ready
                bufferingIndicator.setVisibility(View.GONE);
                scheduleProgressUpdate();

                if (!recordingStarted) {
                    updateMediaMetadata(recording);
                    recordingStarted = true;
                }
                break;
        }
    }

    /**
     * Every error closes the activity, but only type 0 shows a message first.
     */
    @Override
    public void a(e_2 eventError)
    {
        String message;

        switch (eventError.a) {

            case 0: //source error

                message = getActivity().getString(R.string.playback_recording_not_available);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        getActivity().finish();
    }

    @Override
    public void o_()
    {
    }

    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // Width times pixel ratio over height, or 1 when height is 0. For example, 1920x1080 at
        // ratio 1.0 gives about 1.78.
        videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void b()
    {
    }

    @Override
    public void a(com.google.android.exoplayer2.r parameters)
    {
    }

    //SurfaceHolder.Callback Events
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (player != null) {
            player.a(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (player != null) {
            // Detaches the player from the surface once the surface is gone.
            player.a((SurfaceHolder) null);
        }
    }
    //End SurfaceHolder.Callback Events


    private static class BroadcastPresenter extends android.support.v17.leanback.widget.a_2
    {
        @Override
        protected void a(android.support.v17.leanback.widget.a_2.a_3 viewHolder, Object item)
        {
            Broadcast broadcast = (Broadcast) item;
            viewHolder.c().setText(broadcast.getTitle());
            viewHolder.d().setText(broadcast.getLongSubtitle());
        }
    }

    /**
     * Metadata is published only after the cover bitmap loads. With no 500 px image, no metadata
     * is set, so onMetadataChanged and rebuildPlaybackRow never run.
     */
    private void updateMediaMetadata(Broadcast item) {
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(item.getId()));
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, item.getShortText());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, item.getTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, item.getSubtitle());

        Image cover = item.getImage(500);

        if (cover != null) {
            com.bumptech.glide.g_2.a(this)
                .a(cover.getUrl())
                .h()
                .a(new com.bumptech.glide.g.b.g<Bitmap>(500, 500) {
                    @Override
                    public void a(Bitmap resource, com.bumptech.glide.g.a.c_2 glideAnimation) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                        // This triggers MediaControllerCallback.onMetadataChanged, which rebuilds
                        // the playback row.
                        mediaSession.setMetadata(metadataBuilder.build());
                    }
            });
        }
    }

}
