/*
 * Plays one recording full-screen with ExoPlayer inside a leanback playback screen, with a
 * MediaSession in the middle: row actions, media keys and key presses become transport controls,
 * and those end in setPlaying, seekTo and updatePlaybackState. MediaControllerCallback mirrors
 * each published PlaybackState back into the controls row. onCreate reads the recording, its file
 * set and a start offset from the intent, builds the rows, starts three requests (similar
 * broadcasts, similar recordings, ad skips) and prepares the player on the best file. Timer tasks
 * for the controls timeout, the delayed resume and periodic progress saves post their work to the
 * main-thread handler, while the seek report runs on its own timer thread. onStop releases the
 * player and session, and onStart rebuilds them from the position kept in startTime.
 */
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
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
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

public class PlaybackFragment extends android.support.v17.leanback.app.PlaybackFragment
    implements android.support.v17.leanback.widget.BaseOnItemViewClickedListener, SurfaceHolder.Callback, View.OnClickListener,
        View.OnKeyListener, Player.EventListener, VideoListener
{
    /**
     * Application object that supplies the Retrofit instance, the broadcast service and the event
     * bus used below.
     */
    private App app;
    /**
     * Created on the main thread in onCreate; timer tasks post here, and it also runs
     * progressUpdater and the delayed hideAdRunnable.
     */
    private Handler handler;
    private SurfaceView surfaceView;
    private ProgressBar bufferingIndicator;
    private AspectRatioFrameLayout videoFrame;
    /**
     * Read from the intent extra "Recording"; its id keys every request and it is the item shown
     * in the playback row.
     */
    private Recording recording;
    private BroadcastFiles broadcastFiles;
    /**
     * The file being played. onStart treats a non-null value as proof that onCreate already ran,
     * so it knows a player may be rebuilt.
     */
    private BroadcastFile currentFile;
    /**
     * Created on each onStart and cancelled in releaseResources, so at most one save timer runs
     * while the fragment is started.
     */
    private Timer saveProgressTimer;

    /**
     * Index 0 always holds the playback row: setupPlaybackRow adds it first and rebuildPlaybackRow
     * replaces index 0. The similar-content rows follow it.
     */
    private android.support.v17.leanback.widget.ArrayObjectAdapter rowsAdapter;
    /**
     * Primary actions in the order rewind, play/pause, fast-forward.
     */
    private android.support.v17.leanback.widget.ArrayObjectAdapter controlsAdapter;
    /**
     * Secondary actions, holding one quality action for each quality the file set offers.
     */
    private android.support.v17.leanback.widget.ArrayObjectAdapter qualityAdapter;
    private android.support.v17.leanback.widget.ArrayObjectAdapter similarBroadcastsAdapter;
    private android.support.v17.leanback.widget.ArrayObjectAdapter similarRecordingsAdapter;

    /**
     * Index 0 shows the play icon (paused) and index 1 the pause icon (playing). The click handler
     * reads the index to choose between play and pause.
     */
    private PlaybackControlsRow.PlayPauseAction playPauseAction;
    private PlaybackControlsRow.FastForwardAction fastForwardAction;
    private PlaybackControlsRow.RewindAction rewindAction;
    private PlaybackControlsRow playbackRow;

    /**
     * Quality actions with ids 0 (HD), 1 (HQ), 2 (NQ) and 3 (AD), assigned in setupRows.
     */
    private android.support.v17.leanback.widget.Action hdAction;
    private android.support.v17.leanback.widget.Action hqAction;
    private android.support.v17.leanback.widget.Action nqAction;
    private android.support.v17.leanback.widget.Action adAction;

    private Button skipAdButton;

    /**
     * Null until the first preparePlayer and again after releaseResources, which is why most
     * callers test it first.
     */
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory;
    private com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory dataSourceFactory;

    /**
     * Makes the first STATE_READY the only one that pushes media metadata.
     */
    private boolean recordingStarted = false;

    /**
     * One-shot timer that resumes playback one second after the last seek press.
     */
    private Timer controlsTimer;
    /**
     * One-shot 400 ms timer that collapses play/pause media-key events into a single state change.
     */
    private Timer resumeTimer;

    /**
     * The play state that DelayedResumeTask applies when it fires: true resumes, false pauses.
     */
    private boolean resumeAfterSeek = false;
    /**
     * Position in ms before the first press of a seek burst; later presses in the same burst keep
     * it, so one report spans the whole burst.
     */
    private long seekStartPosition;
    /**
     * 30-second timer that reports a finished seek burst; non-null means a burst is still open.
     */
    private Timer seekTimer;

    /**
     * Index into ads of the segment whose skip button was shown last; skipCurrentAd seeks to that
     * segment's end.
     */
    private Integer activeAdIndex;

    private Runnable progressUpdater;
    private MediaSession mediaSession;
    /**
     * Controller bound to this fragment's session token; its transport controls land in
     * SessionCallback, and its callback receives every published state.
     */
    private MediaController mediaController;
    private final MediaController.Callback mediaControllerCallback = new MediaControllerCallback();

    private Call<BroadcastsResponse> broadcastsCall;
    private Call<Recording.Collection> recordingsCall;
    private Call<Ad.Collection> adsCall;

    /**
     * Keeps the recording's Watch Next entry: onPause updates it and the ended state removes it.
     */
    private RecordingScheduler watchProgressStore = new RecordingScheduler();

    /**
     * Posted 25 seconds after the skip button appears, so the button hides itself even while the
     * ad window is still open.
     */
    private Runnable hideAdRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideSkipAdButton();
        }
    };

    /**
     * Start offset in seconds, first from the intent and later overwritten by onStop so that a
     * rebuilt player resumes there.
     */
    private int startTime = 0;
    /**
     * Stays null unless the skip request returns a non-empty list, which keeps
     * updateSkipAdVisibility a no-op.
     */
    private ArrayList<Ad> ads = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        setupMediaSession();

        // setupMediaSession has just installed a controller for the new session on the activity,
        // so this fetches that controller instead of an older one.
        mediaController = getActivity().getMediaController();
        mediaController.registerCallback(mediaControllerCallback);
    }

    private void setupMediaSession()
    {
        // Only one session exists per fragment. releaseResources nulls it, and a later onAttach
        // or onStart creates a new one.
        if (mediaSession == null) {
            mediaSession = new MediaSession(getActivity(), "YOUTV");
            mediaSession.setCallback(new SessionCallback());
            // These flags route media buttons and transport controls to SessionCallback.
            mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            );
            mediaSession.setActive(true);
            // The activity's controller is what getPlayerState reads back, so it must be bound to
            // this session's token.
            getActivity().setMediaController(new MediaController(getActivity(), mediaSession.getSessionToken()));
            // Gives the controller an initial state before any player exists.
            updatePlaybackState(PlaybackState.STATE_NONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
        // Both extras are required: later code dereferences recording and broadcastFiles without
        // null checks.
        recording = (Recording) getActivity().getIntent().getSerializableExtra("Recording");
        broadcastFiles = (BroadcastFiles) getActivity().getIntent().getSerializableExtra("BroadcastFiles");
        // Offset in seconds, defaulting to 0 so playback starts at the beginning.
        startTime = getActivity().getIntent().getIntExtra("StartTime", 0);

        // The views come from the activity's layout, so the activity must have inflated it before
        // this fragment's onCreate runs.
        surfaceView = (SurfaceView) getActivity().findViewById(R.id.surface_view);
        bufferingIndicator = (ProgressBar) getActivity().findViewById(R.id.buffering);
        videoFrame = (AspectRatioFrameLayout) getActivity().findViewById(R.id.video_frame);
        skipAdButton = (Button) getActivity().findViewById(R.id.button_skip_ad);

        skipAdButton.setOnClickListener(this);
        skipAdButton.setOnKeyListener(this);

        // The surface callbacks attach the video surface to the player, and detach it again when
        // the surface goes away.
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

        setBackgroundType(BG_DARK);
        // Auto-hide is switched off again while paused and back on while playing, by
        // MediaControllerCallback.
        setControlsOverlayAutoHideEnabled(true);

        setupRows();

        // Both factories are kept and reused for every media source preparePlayer builds,
        // including the ones built on a quality switch.
        extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
        dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().setUserAgent("YOUTV ExoPlayer");

        // The three requests run at once and finish in any order; onDestroy cancels them, and each
        // keeps its Call in a field so that it can.
        loadBroadcasts();
        loadRecordings();
        loadAds();
        AppPrompts.incrementRatingCounter(getActivity());

        // This path, and onStart after onStop, creates the player. setPlaying must follow it,
        // otherwise it would publish only STATE_NONE.
        setCurrentFile(broadcastFiles.getBestFile());
        setPlaying(true);
    }

    private void loadBroadcasts()
    {
        // A cancelled call still reaches onFailure, and the isCanceled test keeps that from
        // showing an error toast.
        broadcastsCall = app.getBroadcastService().getSimilarBroadcasts(recording.getId());
        broadcastsCall.enqueue(new Callback<BroadcastsResponse>()
        {
            @Override
            public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response)
            {
                // An unsuccessful HTTP response is dropped silently; only transport failures show
                // the network error.
                if(response.isSuccessful())
                    addSimilarBroadcasts(response.body().getBroadcasts());
            }

            @Override
            public void onFailure(Call<BroadcastsResponse> call, Throwable t)
            {
                if(!call.isCanceled())
                    Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadRecordings()
    {
        // Same pattern as loadBroadcasts, but the row it adds is inserted directly below the
        // playback row.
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
                // An empty or unsuccessful response leaves ads null, so no skip button ever
                // appears for this recording.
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
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row)
    {
        // Items in both similar rows are Broadcast instances (recordings arrive as a subtype), so
        // either kind opens the details screen.
        if(item instanceof Broadcast)
        {
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item);

            // The card's main image is the shared element, under the transition name "hero", for
            // the details screen's entry animation.
            android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                ((ImageCardView) itemViewHolder.view).getMainImageView(),
                "hero"
            );

            startActivity(intent, options.toBundle());
        }
    }

    private void setCurrentFile(BroadcastFile file)
    {
        currentFile = file;
        // The icons are refreshed from currentFile before the player is prepared, which puts the
        // highlight on the quality just chosen.
        refreshQualityIcons();
        preparePlayer(true);
    }

    private void preparePlayer(boolean playWhenReady)
    {
        MediaSource mediaSource = newMediaSource(
            Uri.parse(this.currentFile.getFile()),
            this.dataSourceFactory,
            this.extractorsFactory,
            null,
            null
        );

        // The first call builds the player and registers this fragment for player and video
        // events. Later calls, such as a quality switch, reuse it.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getActivity(), new DefaultRenderersFactory(getActivity())).setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(getActivity()))
                .setLoadControl(new com.google.android.exoplayer2.DefaultLoadControl()).build();
            player.addListener(this);
            player.addVideoListener(this);

            //startTime is in seconds, the player seeks in milliseconds
            player.seekTo(1000 * startTime);

            // The seek is issued before the source is set, and resetPosition=false makes the
            // player keep that position. For example, startTime 95 starts playback at 95000 ms.
            player.setMediaSource(mediaSource, false);
        } else {
            // With resetPosition=false a quality switch keeps the current position instead of
            // restarting the file.
            player.setMediaSource(mediaSource, false);
        }

        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Builds a progressive media source for the uri with the given extractors, the form that
     * replaced the extractor media source. The event listener is attached only when both it and
     * its handler are given.
     */
    private static MediaSource newMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
        com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory, Handler eventHandler,
        MediaSourceEventListener eventListener)
    {
        // Both parameters arrive null from preparePlayer, so no event listener is attached on that
        // path.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .createMediaSource(MediaItem.fromUri(uri));

        if (eventHandler != null && eventListener != null) {
            mediaSource.addEventListener(eventHandler, eventListener);
        }

        return mediaSource;
    }

    private void startControlsTimer()
    {
        // Each seek press cancels the pending timeout and starts a new one, so presses at 0 s and
        // 0.6 s resume playback at 1.6 s.
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }

        controlsTimer = new Timer();
        controlsTimer.schedule(new ControlsTimeoutTask(), 1000);
    }

    /**
     * Handles keys only for the skip-ad button, which can hold focus while the controls overlay is
     * hidden.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        if (view.getId() == R.id.button_skip_ad) {
            // Back hides a visible overlay instead of leaving the screen, and drops focus from the
            // button.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && isControlsOverlayVisible()) {
                hideControlsOverlay(true);
                skipAdButton.clearFocus();
                return true;
            }

            // While the overlay is hidden, a d-pad press brings it up and is consumed, so the
            // press does not move focus away from the skip button.
            if (!isControlsOverlayVisible() && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN))
            {
                showControlsOverlay(true);
                skipAdButton.clearFocus();
                return true;
            }
        }

        // Other keys keep their default handling; for example a centre press reaches the button as
        // a click and goes to onClick.
        return false;
    }

    private class ControlsTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // TimerTask runs on the timer's thread, so the work is posted to the main-thread
            // handler before it touches player or views.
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
        // After a seek the published state is FAST_FORWARDING or REWINDING, not PLAYING, so
        // setPlaying(true) restarts playback.
        setPlaying(true);
        
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer = null;
        }
    }

    /**
     * Synchronized because SeekTask clears seekTimer from its timer thread. A press at 60000 ms
     * records start 60000 and target 70000; a second press within 30 s keeps start 60000 and moves
     * the target to 80000.
     */
    private synchronized void scheduleSeekTimer(long startPosition, long newPosition)
    {
        if (seekTimer == null) {
            seekStartPosition = startPosition;
        } else {
            seekTimer.cancel();
            seekTimer = null;
        }

        seekTimer = new Timer();
        // The report fires 30 s after the last press of a burst, since every press cancels the
        // previous timer.
        seekTimer.schedule(new SeekTask(newPosition), 30000);
    }

    private class SeekTask extends TimerTask
    {
        private long targetPosition;
        // The timer this task was scheduled on; a newer press replaces seekTimer.
        private final Timer timer = seekTimer;

        private SeekTask(long targetPosition)
        {
            this.targetPosition = targetPosition;
        }

        @Override
        public void run()
        {
            Log.d("SEEK", "from " + seekStartPosition / 1000L + " to: " + targetPosition / 1000L);
            // Integer division already truncates to whole seconds, so 70500 ms is reported as 70.
            app.getRetrofit().create(SkipsService.class)
                .addSkip(recording.getId(), Math.round(seekStartPosition / 1000L),
                    Math.round(targetPosition / 1000L)).enqueue(new LogoutCallback());
            // This runs on the timer thread. Clearing the field lets the next burst capture a
            // fresh start position, unless a newer press has already replaced it.
            synchronized (PlaybackFragment.this) {
                if (seekTimer == timer) {
                    seekTimer = null;
                }
            }
        }
    }

    /**
     * Takes the position in whole seconds, the same unit as the ad bounds; skipCurrentAd
     * multiplies getTo by 1000 to seek in ms.
     */
    private void updateSkipAdVisibility(long position)
    {
        if (ads == null || ads.size() == 0) {
            return;
        }

        boolean collision = false;

        for (int i = 0; i < ads.size(); i++) {
            // The button is offered from 10 s after an ad starts to 15 s before it ends, both ends
            // inclusive. An ad from 300 to 420 shows it for positions 310 through 405.
            if (position < (ads.get(i).getFrom() + 10) || position > (ads.get(i).getTo() - 15)) {
                continue;
            }

            collision = true;

            // Since activeAdIndex is not cleared when the button hides, an ad whose button timed
            // out stays hidden for as long as it remains the active one.
            if ((activeAdIndex != null && activeAdIndex == i) || skipAdButton.getVisibility() == View.VISIBLE) {
                if (!isControlsOverlayVisible()) {
                    // Focus goes to the button only while the overlay is hidden, so the button
                    // never takes focus away from the controls.
                    skipAdButton.requestFocus();
                }

                return;
            }

            skipAdButton.setVisibility(View.VISIBLE);

            if (!isControlsOverlayVisible()) {
                skipAdButton.requestFocus();
            }

            activeAdIndex = i;
            // Starts the 25-second auto-hide; hideSkipAdButton removes this callback when the
            // button is hidden earlier.
            handler.postDelayed(hideAdRunnable, 25000);
        }

        // Leaving every ad window hides a visible button at once.
        if (skipAdButton.getVisibility() == View.VISIBLE && collision == false) {
            hideSkipAdButton();
        }

    }

    private void skipCurrentAd()
    {
        if (activeAdIndex == null || ads == null || ads.size() == 0 || player == null) {
            return;
        }

        // Seeks to the end of the active ad, for example getTo 420 becomes 420000 ms.
        player.seekTo(ads.get(activeAdIndex).getTo() * 1000L);
        hideSkipAdButton();
    }

    private void hideSkipAdButton()
    {
        skipAdButton.setVisibility(View.GONE);
        handler.removeCallbacks(hideAdRunnable);
    }

    private void scheduleResume()
    {
        // A later press cancels the pending timer, so when two presses arrive within 400 ms, only
        // the last one's target state is applied.
        if (resumeTimer != null) {
            resumeTimer.cancel();
            resumeTimer = null;
        }

        resumeTimer = new Timer();
        resumeTimer.schedule(new DelayedResumeTask(), 400);
    }

    private class DelayedResumeTask extends TimerTask
    {
        // The timer this task was scheduled on; a newer press replaces resumeTimer.
        private final Timer timer = resumeTimer;

        @Override
        public void run()
        {
            // The task may already be running when a newer press cancels its timer, so the
            // main-thread check below discards it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A newer press's timer applies the latest state itself.
                    if (resumeTimer != timer) {
                        return;
                    }

                    setPlaying(resumeAfterSeek);

                    resumeTimer.cancel();
                    resumeTimer = null;
                }
            });
        }
    }

    /**
     * Receives the controller's transport controls (from togglePlayback, fastForward and rewind)
     * and raw media-button intents.
     */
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

            // Returns true only for the three keys handled here, so other keys keep the session's
            // default handling.
            if (mediaButtonEvent.getAction() != null && mediaButtonEvent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                switch (event.getKeyCode()) {
                    // There is no ACTION_DOWN filter here. The down and up of one press both read
                    // the same published state, because that state changes only when the 400 ms
                    // timer fires. Both therefore set the same target, and the debounce applies it
                    // once.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // In any state other than paused or playing, such as a seek in progress,
                        // the key is consumed and nothing is scheduled.
                        if (getPlayerState() == PlaybackState.STATE_PAUSED) {
                            resumeAfterSeek = true;
                            scheduleResume();
                        } else if (getPlayerState() == PlaybackState.STATE_PLAYING) {
                            resumeAfterSeek = false;
                            scheduleResume();
                        }

                        handled = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // A press arrives as a down and an up event; only the down one seeks.
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                            onRewind();
                        handled = true;

                        break;

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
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
            // Fast-forward does nothing until player.getDuration() is positive. seekTo clamps to that same
            // value.
            if (player != null && player.getDuration() > 0) {
                //Force playback pause while seeking
                onPause();

                long startPosition = player.getCurrentPosition();
                // The step is 10 seconds. From 3595000 with a duration of 3600000, the target
                // 3605000 is clamped by seekTo to 3600000.
                long newPosition = startPosition + 10000;

                //Report fast-forwarding state while seeking
                updatePlaybackState(PlaybackState.STATE_FAST_FORWARDING);

                seekTo(newPosition);
                // Only one second of inactivity resumes playback; the seek report waits 30 seconds
                // in scheduleSeekTimer.
                startControlsTimer(); //Resumes playback after one second
                scheduleSeekTimer(startPosition, newPosition);
            }
        }

        @Override
        public void onRewind()
        {
            // There is no duration check here, because seekTo clamps negative targets: from 4000
            // the target -6000 becomes 0.
            if (player != null) {
                //Force playback pause while seeking
                onPause();

                long startPosition = player.getCurrentPosition();
                long newPosition = startPosition - 10000;

                //Report rewinding state while seeking
                updatePlaybackState(PlaybackState.STATE_REWINDING);

                seekTo(newPosition);
                startControlsTimer(); //Resumes playback after one second
                scheduleSeekTimer(startPosition, newPosition);
            }
        }

        @Override
        public void onSkipToNext()
        {
            // Next and previous map to the same 10-second steps as the seek keys.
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
            int playerState = state.getState();

            // Auto-hide is on only while playing, so the overlay stays up while paused.
            if (playerState == PlaybackState.STATE_PLAYING) {
                setControlsOverlayAutoHideEnabled(true);
                playPauseAction.setIndex(1);
                playPauseAction.setIcon(playPauseAction.getDrawable(1));
                notifyActionChanged(playPauseAction);

            } else if (playerState == PlaybackState.STATE_PAUSED) {
                setControlsOverlayAutoHideEnabled(false);
                playPauseAction.setIndex(0);
                playPauseAction.setIcon(playPauseAction.getDrawable(0));
                notifyActionChanged(playPauseAction);
            }

            // Every non-NONE state is published only while player is non-null, which player.getBufferedPosition()
            // below relies on.
            if (playerState != PlaybackState.STATE_NONE) {

                // The position comes from the state itself, which updatePlaybackState stamped with
                // player.getCurrentPosition() at publication time.
                int position = (int) state.getPosition();
                PlaybackFragment.this.playbackRow.setCurrentPosition(position);
                PlaybackFragment.this.playbackRow.setBufferedPosition((int) PlaybackFragment.this.player.getBufferedPosition());

            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata)
        {
            // Metadata is set only when the cover bitmap arrives in updateMediaMetadata, so this
            // rebuild follows that load.
            rebuildPlaybackRow();
        }
    }

    private void togglePlayback(boolean playPause)
    {
        // Goes through the controller and then SessionCallback.onPlay or onPause into setPlaying,
        // the same path a media key takes.
        if (playPause)
            mediaController.getTransportControls().play();
        else
            mediaController.getTransportControls().pause();
    }

    /**
     * Playback starts only when playing is true and the published state is not PLAYING. A call
     * with playing=false and a player present takes the pause branch; playing=true while already
     * PLAYING changes nothing.
     */
    private void setPlaying(boolean playing)
    {
        // getPlayerState reads back the state this method last published through the session, not
        // the player's own state.
        if (player == null) {
            updatePlaybackState(PlaybackState.STATE_NONE); //No player yet

        } else if (playing && getPlayerState() != PlaybackState.STATE_PLAYING) {
            player.setPlayWhenReady(true);
            updatePlaybackState(PlaybackState.STATE_PLAYING);

        } else if (!playing) {
            player.setPlayWhenReady(false);
            updatePlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    private void fastForward()
    {
        // Ends in SessionCallback.onFastForward, which pauses, seeks 10 s forward and schedules
        // both the resume and the seek report.
        mediaController.getTransportControls().fastForward();
    }

    private void rewind()
    {
        // Ends in SessionCallback.onRewind, the 10-second backward counterpart.
        mediaController.getTransportControls().rewind();
    }

    /**
     * Clamps into the range 0 to player.getDuration(). With getDuration() at 3600000, a target of 3605000 becomes
     * 3600000, and -4000 becomes 0.
     */
    private void seekTo(long newPosition)
    {
        if (newPosition > player.getDuration()) {
            player.seekTo(player.getDuration()); //Clamp to the end of the recording

        } else if (newPosition < 0) {
            player.seekTo(0L);

        } else {
            player.seekTo(newPosition);
        }
    }

    private void updatePlaybackState(int state)
    {
        // Without a player the position is 0. The speed below is always 1.0, even for the
        // fast-forwarding and rewinding states.
        long position = player != null ? PlaybackFragment.this.player.getCurrentPosition() : 0;

        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(getPlaybackActions(state));

        builder.setState(state, position, 1.0f);

        // After releaseResources the session is null and the state is dropped, so getPlayerState
        // keeps returning the last state published before the release.
        if (mediaSession != null) {
            mediaSession.setPlaybackState(builder.build());
        }
    }

    private int getPlayerState()
    {
        int state = PlaybackState.STATE_NONE;
        // Returns STATE_NONE when the fragment is detached or before any state has been published.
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
        // This mask is advertised to the controller with every state. The PLAYING branch yields
        // the same bits, since ACTION_PAUSE is already in the base mask.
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
     * Reposts itself every 1000 ms on the main thread. It stops once playbackRow.getDuration() is positive
     * and no greater than the position.
     */
    private void scheduleProgressUpdate()
    {
        // The Runnable is built once and reused; each run reposts itself through this method until
        // cancelProgressUpdate clears it.
        if (progressUpdater == null) {
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    long duration = playbackRow.getDuration();
                    int position = (int) player.getCurrentPosition();

                    playbackRow.setCurrentPosition(position);

                    if (player != null) {
                        // The position is converted to whole seconds for the ad windows, so 312400
                        // ms is checked as 312.
                        PlaybackFragment.this.updateSkipAdVisibility(PlaybackFragment.this.player.getCurrentPosition() / 1000);
                    }

                    int bufferedPosition = (int) player.getBufferedPosition();
                    playbackRow.setBufferedPosition(bufferedPosition);

                    // With a duration of 3600000 and a position of 3600000, the ticks stop. While
                    // the duration is still 0, they continue.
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

    private void cancelProgressUpdate()
    {
        // progressUpdater is nulled, so the next scheduleProgressUpdate builds a new Runnable.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
    }

    private void setupRows()
    {
        android.support.v17.leanback.widget.ClassPresenterSelector controlsPresenterSelector = new android.support.v17.leanback.widget.ClassPresenterSelector();

        // BroadcastPresenter renders the title and subtitle of the row's item, which is the
        // recording.
        PlaybackControlsRowPresenter controlsPresenter = new PlaybackControlsRowPresenter(new BroadcastPresenter());
        controlsPresenter.setBackgroundColor(getActivity().getResources().getColor(R.color.primaryDark));
        controlsPresenter.setProgressColor(getActivity().getResources().getColor(R.color.accent));

        Activity activity = getActivity();

        final android.support.v17.leanback.widget.ControlButtonPresenterSelector rowActions = new android.support.v17.leanback.widget.ControlButtonPresenterSelector();
        controlsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(rowActions);
        qualityAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(rowActions);

        playPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        fastForwardAction = new PlaybackControlsRow.FastForwardAction(activity);
        rewindAction = new PlaybackControlsRow.RewindAction(activity);

        controlsAdapter.add(rewindAction);
        controlsAdapter.add(playPauseAction);
        controlsAdapter.add(fastForwardAction);

        // The string array is indexed by Quality ordinal, so its order must match the enum's
        // declaration order.
        String[] qualities = getResources().getStringArray(R.array.qualities);

        adAction  = new android.support.v17.leanback.widget.Action(3L);
        adAction.setLabel1(qualities[Quality.AD.ordinal()]);
        adAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_ad));

        nqAction = new android.support.v17.leanback.widget.Action(2L);
        nqAction.setLabel1(qualities[Quality.NQ.ordinal()]);
        nqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_nq));

        hqAction  = new android.support.v17.leanback.widget.Action(1L);
        hqAction.setLabel1(qualities[Quality.HQ.ordinal()]);
        hqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hq));

        hdAction  = new android.support.v17.leanback.widget.Action(0L);
        hdAction.setLabel1(qualities[Quality.HD.ordinal()]);
        hdAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hd));

        // Only available qualities get a button; the other actions exist but are not shown, and
        // notifyActionChanged then skips them.
        for(Quality quality : broadcastFiles.getAvailableQualities())
        {
            addQualityAction(quality);
        }

        controlsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(android.support.v17.leanback.widget.Action action)
            {
                // The click listener tells actions apart only by comparing getId() values, so the
                // actions above must each yield a different one.
                if (action.getId() == PlaybackFragment.this.playPauseAction.getId()) {
                    // Index 0 means paused (the play icon is showing), so a click on it plays;
                    // otherwise the click pauses.
                    PlaybackFragment.this.togglePlayback(PlaybackFragment.this.playPauseAction.getIndex() == 0);

                } else if (action.getId() == PlaybackFragment.this.fastForwardAction.getId()) {
                    PlaybackFragment.this.fastForward();

                } else if (action.getId() == PlaybackFragment.this.rewindAction.getId()) {
                    PlaybackFragment.this.rewind();
                } else if (action.getId() == PlaybackFragment.this.hdAction.getId()) {
                    PlaybackFragment.this.playQuality(Quality.HD);
                } else if (action.getId() == PlaybackFragment.this.hqAction.getId()) {
                    PlaybackFragment.this.playQuality(Quality.HQ);
                } else if (action.getId() == PlaybackFragment.this.nqAction.getId()) {
                    PlaybackFragment.this.playQuality(Quality.NQ);
                } else if (action.getId() == PlaybackFragment.this.adAction.getId()) {
                    PlaybackFragment.this.playQuality(Quality.AD);
                }

                // Multi-state actions are refreshed at once, so their icons redraw without waiting
                // for the state callback.
                if (action instanceof PlaybackControlsRow.MultiAction) {
                    PlaybackFragment.this.notifyActionChanged(action);
                }
            }
        });

        controlsPresenterSelector.addClassPresenter(PlaybackControlsRow.class, controlsPresenter);

        controlsPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        // The playback row must be added right after the adapter is created, so that it takes
        // index 0 before any similar-content row.
        rowsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(controlsPresenterSelector);
        setupPlaybackRow();

        setAdapter(rowsAdapter);
        setOnItemViewClickedListener(this);
    }

    /**
     * Resets all four icons to their plain form, then marks the one matching currentFile's
     * quality. Each action is notified, so the secondary row redraws.
     */
    public void refreshQualityIcons()
    {
        Activity activity = getActivity();
        adAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_ad));
        nqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_nq));
        hqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hq));
        hdAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hd));

        switch (currentFile.getQuality())
        {
            case AD:
                adAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_ad_active));
                break;

            case NQ:
                nqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_nq_active));
                break;

            case HQ:
                hqAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hq_active));
                break;

            case HD:
                hdAction.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.quality_hd_active));
                break;
        }

        notifyActionChanged(adAction);
        notifyActionChanged(nqAction);
        notifyActionChanged(hqAction);
        notifyActionChanged(hdAction);
    }

    private void playQuality(Quality quality)
    {
        // Reached only from a quality button, which exists only for an available quality.
        // setCurrentFile then prepares the player on the new file, keeping the position.
        setCurrentFile(broadcastFiles.getFileByQuality(quality));
    }

    private void addQualityAction(Quality quality)
    {
        switch (quality)
        {
            case HD:
                qualityAdapter.add(hdAction);
                break;
            case HQ:
                qualityAdapter.add(hqAction);
                break;
            case NQ:
                qualityAdapter.add(nqAction);
                break;
            case AD:
                qualityAdapter.add(adAction);
                break;
        }
    }

    private void setupPlaybackRow()
    {
        // The row's item is the recording, which BroadcastPresenter casts to Broadcast.
        playbackRow = new PlaybackControlsRow(recording);
        rowsAdapter.add(playbackRow);

        //Set row to zero state
        resetPlaybackRow();

        playbackRow.setPrimaryActionsAdapter(controlsAdapter);
        playbackRow.setSecondaryActionsAdapter(qualityAdapter);
    }

    private void notifyActionChanged(android.support.v17.leanback.widget.Action action)
    {
        // Looks in the primary actions first, then in the quality actions. An action found in
        // neither is ignored.
        int index = controlsAdapter.indexOf(action);

        if (index >= 0) {
            controlsAdapter.notifyArrayItemRangeChanged(index, 1);

        } else {
            index = qualityAdapter.indexOf(action);

            if (index >= 0) {
                qualityAdapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    private void resetPlaybackRow()
    {
        //Set row to zero state
        playbackRow.setCurrentPosition(0L);
        playbackRow.setBufferedPosition(0L);
        // Only index 0 is refreshed, since the playback row always sits there.
        rowsAdapter.notifyArrayItemRangeChanged(0, 1); //Refresh the playback row
    }

    /**
     * The row at index 0 is replaced with a new object built from the recording and player.getDuration().
     * Player must be non-null here. The adapters are attached again because the new row has none.
     */
    private void rebuildPlaybackRow()
    {
        playbackRow = new PlaybackControlsRow(recording);
        // The cover may arrive before the player has read its file (onStart builds it anew after
        // onStop, a quality switch gives it a new file). Its duration is then C.TIME_UNSET, which
        // the row can't bind; the row shows none until the player is ready.
        playbackRow.setDuration(player.getDuration() == C.TIME_UNSET ? 0L : player.getDuration());
        // Replacing index 0 keeps the similar-content rows below the playback row in place.
        rowsAdapter.replace(0, playbackRow);

        //Set row to zero state
        resetPlaybackRow();

        playbackRow.setPrimaryActionsAdapter(controlsAdapter);
        playbackRow.setSecondaryActionsAdapter(qualityAdapter);
    }

    private void addSimilarBroadcasts(ArrayList<Broadcast> broadcasts)
    {
        // An empty list adds no row at all, so no empty header appears.
        if(!broadcasts.isEmpty())
        {
            similarBroadcastsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new BroadcastCardPresenter(getActivity()));
            similarBroadcastsAdapter.addAll(0, broadcasts);

            HeaderItem header = new HeaderItem(getString(R.string.similar_broadcasts));
            // Appended at the end, below any recordings row.
            rowsAdapter.add(new ListRow(header, similarBroadcastsAdapter));
        }
    }

    private void addSimilarRecordings(ArrayList<? extends Broadcast> recordings)
    {
        if(!recordings.isEmpty())
        {
            similarRecordingsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new BroadcastCardPresenter(getActivity()));
            similarRecordingsAdapter.addAll(0, recordings);

            HeaderItem header = new HeaderItem(getString(R.string.similar_recordings));
            // Inserted at index 1, directly below the playback row. Whichever response arrives
            // first, the final order is controls, recordings, broadcasts.
            rowsAdapter.add(1, new ListRow(header, similarRecordingsAdapter));
        }
    }

    private void saveWatchProgress()
    {
        if (player == null) {
            return;
        }

        // Saved in whole seconds: 754300 ms is stored as 754. The event bus tells other screens,
        // and the request saves the value on the server.
        int progress = (int) player.getCurrentPosition() / 1000;
        app.getEventBus().post(new ResumeTimeChangeEvent(recording.getId(), progress));

        app.getRetrofit().create(RecordingService.class).updateRecordingResumeTime(recording.getId(), progress).enqueue(new LogoutCallback());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStop released the player and the session. Coming back to the screen (Home, then the
        // app again) builds both anew and plays on from the position onStop kept.
        if (player == null && currentFile != null) {
            setupMediaSession();
            // The old controller belongs to the released session, so its callback is moved to the
            // controller that setupMediaSession just installed.
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = getActivity().getMediaController();
            mediaController.registerCallback(mediaControllerCallback);
            // The player is null here, so preparePlayer builds a new one and seeks it to the
            // startTime kept by onStop.
            preparePlayer(true);
            setPlaying(true);
        }

        saveProgressTimer = new Timer();
        // First save after 60 s, then every 60 s. Each run posts to the handler so the player is
        // read on the main thread.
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
        // releaseResources drops the player and the session; onStart builds them anew and starts
        // from the position kept here.
        if (player != null) {
            // Kept in seconds: 754300 ms becomes 754, and the rebuilt player seeks to 754000.
            startTime = (int) (player.getCurrentPosition() / 1000);
        }
        cancelProgressUpdate();
        releaseResources();
        
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        
        // Detaching the callback stops controller callbacks from reaching a fragment that is no
        // longer attached.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelled calls reach onFailure with isCanceled true, which suppresses their error
        // toasts.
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
        // After onStop every resource here is already null, and each branch of releaseResources
        // tests for null, so this call finds nothing left to release.
        releaseResources();
    }

    @Override
    public void onPause()
    {
        // Progress is saved on every pause, in addition to the 60-second timer.
        saveWatchProgress();

        if (recording != null && player != null) {
            // Position and duration are passed in ms, straight from the player.
            watchProgressStore.updateWatchNext(
                getActivity().getApplicationContext(),
                recording,
                player.getCurrentPosition(),
                player.getDuration()
            );
        }

        // STATE_READY is the state treated as ready in the state listener. While it holds, the
        // fragment asks to stay visible behind other activities. On Amazon devices, or when the
        // request is refused, playback is paused.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            boolean isAmazon = Build.MANUFACTURER.equalsIgnoreCase("amazon");
            boolean visibleBehind = getActivity().requestVisibleBehind(true);

            if (isAmazon || !visibleBehind) {
                setPlaying(false);
            }

        } else {
            // When the player is not ready, a visible-behind request is withdrawn.
            getActivity().requestVisibleBehind(false);
        }

        super.onPause();
    }

    private void releaseResources()
    {
        // The session is released first, so any updatePlaybackState after this point publishes
        // nothing.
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
            // The player is stopped and released, then nulled, so that onStart can recognise that
            // it must be rebuilt.
            player.stop();
            player.release();
            player = null;
        }
    }

    //Exo Player Events

    @Override
    public void onTimelineChanged(Timeline timeline, int reason)
    {
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections)
    {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading)
    {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
    }

    /**
     * Only buffering, ended and ready are handled; other states leave the UI unchanged.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                bufferingIndicator.setVisibility(View.VISIBLE);
                break;

            case Player.STATE_ENDED:
                // The Watch Next entry is removed only when playback reaches the end.
                watchProgressStore.removeFromWatchNext(getActivity().getApplicationContext(), recording);
                // Reaching the end closes the screen.
                getActivity().finish();
                break;

            case Player.STATE_READY:
                bufferingIndicator.setVisibility(View.GONE);
                // Called on each STATE_READY, so the progress ticks start again after every
                // buffering pause.
                scheduleProgressUpdate();

                // A row rebuilt while the duration was unknown (see rebuildPlaybackRow) gets it now.
                if (player.getDuration() != C.TIME_UNSET) {
                    playbackRow.setDuration(player.getDuration());
                }

                if (!recordingStarted) {
                    // Runs once per fragment instance, because recordingStarted is never reset.
                    updateMediaMetadata(recording);
                    recordingStarted = true;
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException eventError)
    {
        String message;

        // Every player error closes the screen, but only source errors show a message first.
        switch (eventError.type) {

            case ExoPlaybackException.TYPE_SOURCE:

                message = getActivity().getString(R.string.playback_recording_not_available);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        getActivity().finish();
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // A 1920x1080 frame with a pixel ratio of 1.0 gives about 1.78. A height of 0 falls back
        // to 1 so there is no division by zero.
        videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void onRenderedFirstFrame()
    {
    }

    @Override
    public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters parameters)
    {
    }

    //SurfaceHolder.Callback Events
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (player != null) {
            // When the surface appears, the player renders into it; a player built after the
            // surface has no holder set here.
            player.setVideoSurfaceHolder(holder);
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
            // The player lets go of the surface before the surface itself is destroyed.
            player.setVideoSurfaceHolder(null);
        }
    }
    //End SurfaceHolder.Callback Events


    private static class BroadcastPresenter extends android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter
    {
        @Override
        protected void onBindDescription(android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Object item)
        {
            // The row's item is always the recording, which is a Broadcast subtype, so the cast
            // holds for the only row built here.
            Broadcast broadcast = (Broadcast) item;
            viewHolder.getTitle().setText(broadcast.getTitle());
            viewHolder.getSubtitle().setText(broadcast.getLongSubtitle());
        }
    }

    private void updateMediaMetadata(Broadcast item) {
        // The text fields are filled at once, but nothing is published unless a cover image
        // exists.
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(item.getId()));
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, item.getShortText());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, item.getTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, item.getSubtitle());

        Image cover = item.getImage(500);

        if (cover != null) {
            // The cover is loaded asynchronously at 500x500. Publishing the metadata triggers
            // onMetadataChanged, which rebuilds the playback row.
            com.bumptech.glide.Glide.with(this)
                .load(cover.getUrl())
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                        mediaSession.setMetadata(metadataBuilder.build());
                    }
            });
        }
    }

}
