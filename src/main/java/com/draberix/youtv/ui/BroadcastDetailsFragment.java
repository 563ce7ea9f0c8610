/*
 * Shows the details screen for one broadcast on a leanback TV layout: an overview row with poster,
 * text and actions, and below it a row of similar broadcasts. On create it reads the broadcast id
 * from the intent's data URI, a serialized Broadcast extra or an int extra, then fetches the
 * broadcast and the similar broadcasts in parallel through Retrofit. Each resume reloads the
 * user's recording of the broadcast, which decides the actions shown; record, archive and delete
 * answers replace that recording and rebuild the actions. Actions that need a user open a login
 * screen first and finish in onActivityResult.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.DetailsFragment;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.download.AssistantsChangeEvent;
import com.draberix.youtv.download.ResumeTimeChangeEvent;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.BroadcastResponse;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.CompactRecording;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.models.RecordingAssistant;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.BroadcastDetailsPresenter;
import com.draberix.youtv.presenters.LogoPresenter;
import com.draberix.youtv.helpers.AppPrompts;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.ChannelSyncScheduler;
import com.draberix.youtv.helpers.TimeUtils;
import com.draberix.youtv.helpers.Toasts;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own callback for the broadcast request and as the click listener for both the
 * overview actions and the similar-broadcast cards, so the presenters wired in setupPresenters
 * route every click back here.
 */
public class BroadcastDetailsFragment extends DetailsFragment
        implements OnItemViewClickedListener, OnActionClickedListener, Callback<BroadcastResponse> {
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private Activity activity;
    /**
     * Application object that supplies the API service, the Retrofit instance, the login state and
     * the event bus.
     */
    private App app;

    /**
     * Holds the latest recording request of any kind (load, create or archive update); a newer
     * request overwrites it, and onDestroy cancels whichever one it holds last.
     */
    private Call<Recording.Root> recordingCall;
    // The recording load in flight, if any. A newer load and the answer of a record, archive or
    // delete request cancel it: its answer would be older than theirs and must not replace it.
    private Call<Recording.Root> loadCall;
    /**
     * The similar, broadcast, assistant and delete requests are kept only so onDestroy can cancel
     * them.
     */
    private Call<BroadcastsResponse> similarCall;
    private Call<BroadcastResponse> broadcastCall;
    private Call<RecordingAssistant.Root> assistantCall;
    /**
     * Shared by deleteRecording and the series-assistant deletion; only the latest of them is
     * kept.
     */
    private Call<Void> deleteCall;

    /**
     * Attached to the activity window during setup, released in onStop and dropped in onDestroy.
     */
    private BackgroundManager backgroundManager;
    /**
     * Screen size in pixels, used as the upper bound when the backdrop image is resized.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Rows of the screen: the overview row, always inserted at index 0, and the similar row,
     * appended after it.
     */
    private ArrayObjectAdapter rowsAdapter;
    private ArrayObjectAdapter similarAdapter;
    /**
     * Created by the first updateOverview that has a broadcast and reused afterwards; its item is
     * the recording when one is loaded, else the broadcast.
     */
    private DetailsOverviewRow overviewRow;
    /**
     * Keyed by action id, so buildActions places each action by its number and the row shows them
     * in id order.
     */
    private SparseArrayObjectAdapter actionsAdapter;
    /**
     * The user's recording of this broadcast, or null when none exists, none is loaded yet, or the
     * user is logged out.
     */
    private Recording recording;
    private Broadcast broadcast;
    /**
     * -1 means no id could be found in the intent.
     */
    private int broadcastId;
    // The files of a download opened from the archive, played instead of the server's.
    private BroadcastFiles storedFiles;
    // The archive flag of the action that asked for log-in, carried out after it.
    private boolean archiveAfterLogin;
    // Set by a log-in before watching: the recording is watched once it has been reloaded.
    private boolean watchAfterLogin;

    /**
     * Presenters and rowsAdapter are set up before the intent is read, because the Broadcast-extra
     * branch calls updateOverview at once and that adds a row to rowsAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplicationContext();

        setupBackground();
        setupPresenters();
        setupBranding();

        // Stays empty when the intent has no URI; getLastPathSegment may also return null, which
        // the next check covers.
        String id = "";
        if (getActivity().getIntent().getData() != null) {
            id = getActivity().getIntent().getData().getLastPathSegment();
        }

        if (id != null && !id.isEmpty()) {
            // An id in the URI wins over both extras, e.g. a last segment "1234" gives broadcastId
            // 1234.
            broadcastId = Integer.valueOf(id);
        } else if (getActivity().getIntent().hasExtra("Broadcast")) {
            broadcast = (Broadcast) getActivity().getIntent().getSerializableExtra("Broadcast");
            broadcastId = broadcast.getId();
            // The overview shows at once from the passed broadcast; the network answer later
            // replaces it with a fresh copy.
            updateOverview();
        } else {
            // Without any source the default -1 falls into the error branch below.
            broadcastId = getActivity().getIntent().getIntExtra("BroadcastId", -1);
        }

        if (broadcastId == -1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.broadcast_error_message),
                    Toast.LENGTH_SHORT
            ).show();

            getActivity().finish();
            // Returning skips the requests below, which would otherwise be sent with id -1.
            return;
        }

        // Only a stored download brings its own files; playFrom then plays these instead of the
        // recording's server files.
        if (getActivity().getIntent().getBooleanExtra("BroadcastStored", false)) {
            storedFiles = (BroadcastFiles) getActivity().getIntent().getSerializableExtra("BroadcastFiles");
        }

        // The fragment itself is the callback, so the answer arrives in onResponse or onFailure
        // below.
        broadcastCall = app.getApiService().getBroadcast(broadcastId);
        broadcastCall.enqueue(this);

        // Runs alongside the broadcast request and may answer first; the similar row is then
        // appended before the overview exists, but updateOverview inserts at index 0, so the
        // overview still ends up on top.
        loadSimilar();
    }

    /**
     * Sets the title badge and the search button colour; a search click opens the search screen.
     */
    private void setupBranding() {
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.badge));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.accent));

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SearchActivity.createIntent(getActivity()));
            }
        });
    }

    /**
     * An unsuccessful HTTP answer is ignored; only a network failure that was not cancelled shows
     * a toast.
     */
    private void loadSimilar() {
        similarCall = app.getApiService().getSimilarBroadcasts(broadcastId);
        similarCall.enqueue(new Callback<BroadcastsResponse>() {
            @Override
            public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
                if (response.isSuccessful()) {
                    showSimilarBroadcasts(response.body().getBroadcasts());
                }
            }

            @Override
            public void onFailure(Call<BroadcastsResponse> call, Throwable t) {
                // onDestroy cancels this call, which then ends here; a cancelled call must not
                // show a toast.
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Does nothing while logged out, leaving recording unchanged. Otherwise recording is cleared
     * before the request, so until the answer arrives onActionClicked treats the broadcast as
     * having no recording.
     */
    private void loadRecording(int broadcastId) {
        if (app.isLoggedIn()) {
            recording = null;
            cancelRecordingLoad();
            recordingCall = app.getRetrofit().create(RecordingService.class).getRecording(broadcastId);
            // loadCall marks this request as the one cancelRecordingLoad may cancel, because
            // recordingCall can be overwritten by a later change request.
            loadCall = recordingCall;
            recordingCall.enqueue(new Callback<Recording.Root>() {
                @Override
                public void onResponse(Call<Recording.Root> call, Response<Recording.Root> response) {
                    // The answer may arrive after the view is gone; nothing is updated then.
                    if (!isAdded() || getView() == null) {
                        return;
                    }

                    // Any unsuccessful answer counts as no recording.
                    recording = response.isSuccessful() ? response.body().getRecording() : null;
                    updateOverview();

                    // The flag is cleared before playing, so later reloads (e.g. from a recordings
                    // change) do not start playback again.
                    if (watchAfterLogin) {
                        watchAfterLogin = false;
                        playRecording();
                    }
                }

                @Override
                public void onFailure(Call<Recording.Root> call, Throwable t) {
                    // A newer load or a change's answer cancels this load (cancelRecordingLoad).
                    if (call.isCanceled()) {
                        return;
                    }
                    if (!recordingCall.isCanceled()) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    // Cancels the recording load in flight. Called before a newer load starts and before the
    // answer of a change is shown, so that the latest state wins: an answer to a load sent before
    // the change (Retrofit answers may arrive in any order) would otherwise replace it with the
    // state from before the change, e.g. no recording just after "Aufnehmen" had queued one.
    private void cancelRecordingLoad() {
        if (loadCall != null) {
            loadCall.cancel();
            loadCall = null;
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    // Action ids: 1 watch, 2 delete, 3 record, 4 archive, 5 unarchive, 6 series recording, 7 gallery
    private void buildActions() {
        // Rebuilds all actions from broadcast and recording in four cases: a future broadcast
        // without a recording gets archive and record; a queued recording gets delete plus archive
        // or unarchive; a recorded one adds watch; anything else gets only record. For example, a
        // past broadcast with no recording shows just action 3.
        if (broadcast != null) {
            actionsAdapter.clear();

            // Archive here records and archives in one step, since onActionClicked sends id 4 with
            // no recording to scheduleRecording(true).
            if (broadcast.isInFuture() && recording == null) {
                actionsAdapter.set(4, new Action(4, getString(R.string.archive)));
                actionsAdapter.set(3, new Action(3, getString(R.string.action_record)));
            } else if (recording != null && recording.isQueued()) {
                actionsAdapter.set(2, new Action(2, getString(R.string.action_delete)));

                // Exactly one of unarchive or archive appears, following the recording's current
                // archive flag.
                if (recording.isArchive()) {
                    actionsAdapter.set(5, new Action(5, getString(R.string.action_unarchive)));
                } else {
                    actionsAdapter.set(4, new Action(4, getString(R.string.archive)));
                }
            } else if (recording != null && recording.isRecorded()) {
                actionsAdapter.set(1, new Action(1, getString(R.string.watch)));

                if (recording.isArchive()) {
                    actionsAdapter.set(5, new Action(5, getString(R.string.action_unarchive)));
                } else {
                    actionsAdapter.set(4, new Action(4, getString(R.string.archive)));
                }

                actionsAdapter.set(2, new Action(2, getString(R.string.action_delete)));
            } else {
                actionsAdapter.set(3, new Action(3, getString(R.string.action_record)));
            }

            // A series id above 0 marks a series; the label depends on whether the assistant cache
            // holds a "series" assistant for that id, which is why onAssistantsChange re-runs
            // updateOverview.
            if (broadcast.getSeriesId() > 0) {
                actionsAdapter.set(6, new Action(6, RecordingAssistantCache.getInstance(app)
                        .findAssistant(
                            "series",
                            String.valueOf(broadcast.getSeriesId())
                        ) != null
                        ? getString(R.string.broadcast_details_stop_record_series)
                        : getString(R.string.broadcast_details_record_series)));
            }

            // Gallery appears only with images, matching the guard in openGallery.
            if (broadcast.hasImages()) {
                actionsAdapter.set(7, new Action(7, getString(R.string.action_gallery)));
            }
        }
    }

    /**
     * Reads the screen size for the backdrop, and attaches the manager and sets the base colour
     * only when it is not yet attached to the window.
     */
    private void setupBackground() {
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        backgroundManager = BackgroundManager.getInstance(getActivity());

        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(getResources().getColor(R.color.background));
        }
    }

    @Override
    public void onResponse(Call<BroadcastResponse> call, Response<BroadcastResponse> response) {
        // An unsuccessful answer leaves the screen as it is; only success replaces broadcast and
        // refreshes the overview.
        if (response.isSuccessful()) {
            broadcast = response.body().getBroadcast();
            // getImage(320) picks the backdrop source; Picasso then center-crops it to at most the
            // screen size (onlyScaleDown never enlarges), blurs it with radius 5 and tints it with
            // the translucent background colour before the target hands it to the background
            // manager.
            Image image = broadcast.getImage(320);
            if (image != null) {
                com.squareup.picasso.Picasso.with(app).load(image.getUrl())
                        .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                        .centerCrop().onlyScaleDown().transform(new jp.wasabeef.picasso.transformations.BlurTransformation(app, 5))
                        .transform(new jp.wasabeef.picasso.transformations.ColorFilterTransformation(ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                        .into(new BackgroundImageTarget(backgroundManager));
            }
            updateOverview();
        }
    }

    @Override
    public void onFailure(Call<BroadcastResponse> call, Throwable t) {
        // A cancelled call ends here after onDestroy and must not show a toast.
        if (!call.isCanceled()) {
            Toast.makeText(activity, R.string.network_error_message, Toast.LENGTH_LONG).show();
        }
    }

    private void setupPresenters() {
        // BroadcastDetailsPresenter draws the description and LogoPresenter the poster area;
        // action clicks on this row come to onActionClicked.
        FullWidthDetailsOverviewRowPresenter dor = new FullWidthDetailsOverviewRowPresenter(
                new BroadcastDetailsPresenter(), new LogoPresenter());
        dor.setOnActionClickedListener(this);
        dor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background));
        setOnItemViewClickedListener(this);

        // Picks a presenter by row class: the details presenter for the overview row, a list
        // presenter for the similar row.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, dor);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(rowsAdapter);
    }

    /**
     * Called whenever broadcast, recording or the assistant cache changes. Without a broadcast it
     * does nothing. The first call creates the overview row with a fresh actions adapter; later
     * calls only swap its item. Either way the actions are rebuilt and the poster is reloaded.
     */
    private void updateOverview() {
        if (broadcast != null) {
            if (overviewRow == null) {
                // A loaded recording is shown in place of the broadcast, so the details presenter
                // gets either type.
                overviewRow = new DetailsOverviewRow(recording == null ? broadcast : recording);
                rowsAdapter.add(0, overviewRow);

                actionsAdapter = new SparseArrayObjectAdapter();
                overviewRow.setActionsAdapter(actionsAdapter);
            } else {
                overviewRow.setItem(recording == null ? broadcast : recording);
            }

            buildActions();

            // The poster is requested at 274 dp converted to pixels and loaded into a square
            // target of that size on both sides.
            Image image = broadcast.getImage(TimeUtils.dpToPx(getActivity(), 274));
            if (image != null) {
                // Glide.with(this) ties the load to the fragment's lifecycle.
                Glide.with(this).load(image.getUrl())
                        .asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(
                        TimeUtils.dpToPx(getActivity(), 274),
                        TimeUtils.dpToPx(getActivity(), 274)) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        overviewRow.setImageBitmap(getActivity(), bitmap);
                    }
                });
            }
        }
    }

    /**
     * An empty list adds no row; otherwise the row is appended after the overview.
     */
    private void showSimilarBroadcasts(ArrayList<Broadcast> similar) {
        if (!similar.isEmpty()) {
            similarAdapter = new ArrayObjectAdapter(
                    new BroadcastCardPresenter(getActivity())
            );
            similarAdapter.addAll(0, similar);
            rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.similar_broadcasts)), similarAdapter));
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Only broadcast cards open another details screen; the card's main image is the shared
        // element named "hero" in the transition, which relies on the card presenter's view being
        // an ImageCardView.
        if (item instanceof Broadcast) {
            startActivity(BroadcastDetailsActivity.newIntent(
                    getActivity(),
                    (Broadcast) item
                ),
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                    "hero"
                ).toBundle()
            );
        }
    }

    @Override
    public void onActionClicked(Action action) {
        // Id 4 with no recording has nothing to archive yet, so it creates a recording with
        // archive set, while 3 creates one without. With a recording, 4 and 5 change the archive
        // flag, e.g. id 5 calls archiveBroadcast(false).
        if (action.getId() == 3 || (action.getId() == 4 && recording == null)) {
            scheduleRecording(action.getId() == 4);
        } else if (action.getId() == 1) {
            playRecording();
        } else if (action.getId() == 4 || action.getId() == 5) {
            archiveBroadcast(action.getId() == 4);
        } else if (action.getId() == 2) {
            deleteRecording();
        } else if (action.getId() == 6) {
            toggleSeriesRecording();
        } else if (action.getId() == 7) {
            openGallery();
        }
    }

    /**
     * Logged out, it saves the archive flag and opens a login titled with the broadcast; request
     * code 2 brings onActivityResult back here with the same flag. Logged in, it asks the server
     * to create the recording.
     */
    private void scheduleRecording(boolean archive) {
        if (!app.isLoggedIn()) {
            archiveAfterLogin = archive;
            startActivityForResult(
                LoginActivity.intentWithTitle(
                        getActivity(),
                        getString(R.string.broadcast_details_record_login, broadcast.getTitle())
                ),
                2
            );
        } else {
            recordingCall = app.getRetrofit().create(RecordingService.class).createRecording(broadcast.getId(), archive);
            recordingCall.enqueue(new Callback<Recording.Root>() {
                @Override
                public void onResponse(Call<Recording.Root> call, Response<Recording.Root> response) {
                    if (response.isSuccessful()) {
                        // An older load's answer would otherwise overwrite the recording created
                        // here.
                        cancelRecordingLoad();
                        recording = response.body().getRecording();
                        updateOverview();

                        // Passes the broadcast's start time to the first-recording prompt.
                        AppPrompts.showFirstRecordingDialog(
                                getFragmentManager(),
                                getActivity(),
                                broadcast.getStartsAt()
                        );

                        // Adds the new recording's id and status to the compact recording cache.
                        CompactRecordingCache.getInstance(app).addRecording(new CompactRecording(
                            recording.getId(),
                            recording.getStatus()
                        ));
                    } else {
                        Toasts.showServerError(app, response);
                    }
                }

                @Override
                public void onFailure(Call<Recording.Root> call, Throwable t) {
                    if (!call.isCanceled()) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Logged out, it opens login with request code 1 and playback waits for the reload in
     * onResume. Logged in without a loaded recording, nothing happens.
     */
    private void playRecording() {
        if (!app.isLoggedIn()) {
            startActivityForResult(
                LoginActivity.intentFor(getActivity()),
                1
            );
        } else if (recording != null) {
            // File errors from the server block playback and are shown joined by commas, e.g.
            // errors "a" and "b" show as "a, b".
            if (recording.getFileErrors() != null && recording.getFileErrors().size() > 0) {
                Toasts.showMessage(app, TextUtils.join(", ", recording.getFileErrors()));
            } else if (recording.getFiles() == null || recording.getFiles().isEmpty()) {
                Toasts.showMessage(app, getString(R.string.server_error_message));
                Crashlytics.log(
                        Log.ERROR,
                        "Missing recording files",
                        "The files for the recording with the id " + recording.getId() + " are missing!"
                );
            } else {
                showResumeDialog();
            }
        }
    }

    /**
     * Opens the gallery for the broadcast id only when images exist, so a click without images
     * does nothing.
     */
    private void openGallery() {
        if (broadcast != null && broadcast.hasImages()) {
            startActivity(BroadcastGalleryActivity.newIntent(
                    activity,
                    broadcastId
            ));
        }
    }

    private void showResumeDialog() {
        // A resume time above 0 offers a choice between resuming and starting over. Otherwise
        // playback starts at the recording's start time without asking.
        // The dialog plays the recording it was shown for: a reload while it is open (after a
        // log-in, the recordings change) clears the field until its answer arrives.
        final Recording recording = this.recording;
        if (recording.getResumeTime() > 0) {
            new AlertDialog.Builder(getActivity()).setMessage(String.format(
                    getString(R.string.broadcast_details_resume_question),
                    TimeUtils.formatDuration(recording.getResumeTime())
            )).setPositiveButton(
                    getString(R.string.broadcast_details_resume),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playFrom(recording, recording.getResumeTime());
                        }
                    }
            ).setNegativeButton(
                    getString(R.string.broadcast_details_from_beginning),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playFrom(recording, recording.getStartTime());
                        }
                    }
            ).create().show();
        } else {
            playFrom(recording, recording.getStartTime());
        }
    }

    /**
     * Stored download files win over the recording's server files; start is the playback position,
     * either the resume time or the recording's start time.
     */
    private void playFrom(Recording recording, int start) {
        startActivity(PlaybackActivity.createIntent(
            getActivity(),
            recording,
            storedFiles != null ? storedFiles : new BroadcastFiles(recording.getFiles()),
            start
        ));
    }

    /**
     * Logged out, it saves the archive flag and opens login with request code 3. Logged in, it
     * sets the archive flag of the recording for this broadcast id and shows the recording the
     * server returns.
     */
    private void archiveBroadcast(boolean archive) {
        if (!app.isLoggedIn()) {
            archiveAfterLogin = archive;
            startActivityForResult(
                LoginActivity.intentFor(getActivity()),
                3
            );
        } else {
            recordingCall = app.getRetrofit().create(RecordingService.class).updateRecordingArchive(
                broadcast.getId(),
                archive
            );

            recordingCall.enqueue(new Callback<Recording.Root>() {
                @Override
                public void onResponse(Call<Recording.Root> call, Response<Recording.Root> response) {
                    if (response.isSuccessful()) {
                        // An older load's answer would otherwise bring back the archive state from
                        // before this change.
                        cancelRecordingLoad();
                        recording = response.body().getRecording();
                        updateOverview();
                    } else {
                        Toasts.showServerError(app, response);
                    }
                }

                @Override
                public void onFailure(Call<Recording.Root> call, Throwable t) {
                    if (!call.isCanceled()) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Deletes the recording by broadcast id. On success the running load is cancelled, the compact
     * cache drops the entry, the overview falls back to the broadcast with its no-recording
     * actions, and channel updates are scheduled.
     */
    private void deleteRecording() {
        deleteCall = app.getRetrofit().create(RecordingService.class).deleteRecording(broadcast.getId());
        deleteCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    int broadcastId = broadcast.getId();
                    cancelRecordingLoad();
                    CompactRecordingCache.getInstance(app).removeRecording(broadcastId);
                    recording = null;
                    updateOverview();

                    // Uses the application context and the deleted broadcast's id.
                    new ChannelSyncScheduler().schedulePeriodicUpdates(
                            getActivity().getApplicationContext(),
                            broadcastId
                    );
                } else {
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * The local assistant cache decides the direction: a cached series assistant is deleted,
     * otherwise one is created for the series id. Success only changes the cache; the action label
     * changes when updateOverview next runs, e.g. on an AssistantsChangeEvent. Logged out, login
     * opens without a request code, so nothing continues after it.
     */
    private void toggleSeriesRecording() {
        if (!app.isLoggedIn()) {
            startActivity(LoginActivity.intentFor(app));
        } else {
            RecordingAssistant assistant = RecordingAssistantCache.getInstance(app)
                    .findAssistant("series", String.valueOf(broadcast.getSeriesId()));

            if (assistant != null) {
                deleteCall = app.getRetrofit().create(RecordingAssistantService.class).deleteRecordingAssistant(assistant.getId());
                deleteCall.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            // Removes the entry by type "series" and the series id, the same key
                            // buildActions looks up.
                            RecordingAssistantCache.getInstance(app).removeAssistant(
                                    "series",
                                    String.valueOf(broadcast.getSeriesId())
                            );
                        } else {
                            Toasts.showServerError(app, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (call != null) {
                            call.cancel();
                        }

                        t.printStackTrace();
                    }
                });
            } else {
                assistantCall = app.getRetrofit()
                        .create(RecordingAssistantService.class)
                        .createRecordingAssistantBySeries(String.valueOf(broadcast.getSeriesId()));

                assistantCall.enqueue(new Callback<RecordingAssistant.Root>() {
                    @Override
                    public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
                        if (response.isSuccessful()) {
                            // Caches the id, uid and type of the assistant the server returns.
                            RecordingAssistantCache.getInstance(app).addAssistant(
                                    new RecordingAssistant(
                                            response.body().getAssistant().getId(),
                                            response.body().getAssistant().getUid(),
                                            response.body().getAssistant().getType()
                                    )
                            );
                        } else {
                            Toasts.showServerError(app, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<RecordingAssistant.Root> call, Throwable t) {
                        if (!call.isCanceled()) {
                            Toasts.showNetworkError(app);
                        }
                    }
                });
            }
        }
    }

    /**
     * Releases the background each time the fragment stops.
     */
    @Override
    public void onStop() {
        if (backgroundManager != null) {
            backgroundManager.release();
        }

        super.onStop();
    }

    /**
     * Cancels each request still held, so their callbacks do not work on a destroyed fragment;
     * cancelRecordingLoad is needed besides recordingCall because recordingCall may point to a
     * later change request rather than the load.
     */
    @Override
    public void onDestroy() {
        backgroundManager = null;

        if (recordingCall != null) {
            recordingCall.cancel();
        }

        cancelRecordingLoad();

        if (assistantCall != null) {
            assistantCall.cancel();
        }

        if (broadcastCall != null) {
            broadcastCall.cancel();
        }

        if (similarCall != null) {
            similarCall.cancel();
        }

        if (deleteCall != null) {
            deleteCall.cancel();
        }

        super.onDestroy();
    }

    /**
     * Otto delivers these events only between onResume and onPause, while the fragment is
     * registered on the bus.
     */
    @com.squareup.otto.Subscribe
    public void onRecordingsChange(RecordingsChangeEvent event) {
        // Any change to recordings reloads this broadcast's recording, cancelling a load already
        // running.
        loadRecording(broadcastId);
    }

    @com.squareup.otto.Subscribe
    public void onAssistantsChange(AssistantsChangeEvent event) {
        // Only the series action label depends on assistants; updateOverview rebuilds it.
        updateOverview();
    }

    @com.squareup.otto.Subscribe
    public void onResumeTimeChange(ResumeTimeChangeEvent event) {
        // Updates the shown recording in place when the event is for it, so the next resume dialog
        // offers the new time; the overview is not redrawn.
        if (recording != null && event.getRecordingId() == recording.getId()) {
            recording.setResumeTime(event.getResumeTime());
        }
    }

    /**
     * Reloads the recording on every resume, e.g. after playback or login; after a login for
     * watching, this load's answer starts playback. The bus is registered only after the load
     * starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadRecording(broadcastId);
        AppPrompts.showRatingDialogIfNeeded(getActivity());

        app.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the register call in onResume, so events arrive only while resumed.
        app.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login does nothing, and the saved flags stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            // 2: login before recording, 3: login before archiving
            switch (requestCode) {
                // 1: login before watching
                case 1:
                    // Only sets the flag: this runs before onResume, whose loadRecording then
                    // plays the reloaded recording.
                    watchAfterLogin = true;
                    break;
                case 2:
                    // Repeats the action with the archive flag saved before the login.
                    scheduleRecording(archiveAfterLogin);
                    break;
                case 3:
                    archiveBroadcast(archiveAfterLogin);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
