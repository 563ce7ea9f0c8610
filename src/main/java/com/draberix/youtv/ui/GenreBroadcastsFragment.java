/*
 * Shows the broadcasts of one genre in a four-column leanback grid, optionally headed by a tile
 * that starts or stops recording the whole genre. onCreate sets up the presenters and sends the
 * broadcasts request, and this class's onResponse fills the grid. Tapping a broadcast opens its
 * details. Tapping the tile creates or deletes a genre recording assistant, on the server first
 * and then in RecordingAssistantCache. Selection drives a delayed, blurred background through
 * timer, backgroundUrl and handler. Bus events arrive only between onResume and onPause, and
 * onDestroy cancels the timer and the pending calls.
 */
package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.GenreService;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.download.AssistantsChangeEvent;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.GridText;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.RecordingAssistant;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.GridTextPresenter;
import com.draberix.youtv.presenters.TextPresenter;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;

public class GenreBroadcastsFragment extends VerticalGridFragment implements OnItemViewClickedListener, OnItemViewSelectedListener, Callback<BroadcastsResponse> {

    /**
     * Bound to the looper of the thread that creates the fragment. BackgroundLoadTask posts
     * through it so the image load leaves the Timer's own thread.
     */
    private final Handler handler = new Handler();
    private ArrayObjectAdapter rowsAdapter;
    private int genreId;
    private App app;
    /**
     * Pending requests are kept so they can be cancelled. A cancelled call reaches onFailure with
     * isCanceled() true and shows nothing.
     */
    private Call<BroadcastsResponse> broadcastsCall;
    private Call<RecordingAssistant.Root> assistantCall;
    private Call<Void> deleteCall;
    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;
    /**
     * Only the most recent selection's URL is kept. It is read when the delayed task actually
     * runs, so the last selection wins.
     */
    private String backgroundUrl;
    /**
     * Replaced on every selection, and cancelling the previous timer drops its pending load.
     */
    private Timer timer;
    /**
     * Taken from the arguments in onCreate. When it is false, the grid never gets the record-all
     * tile.
     */
    private boolean recordAllEnabled;

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        updateBackground(itemViewHolder, item, rowViewHolder, row);
    }

    /**
     * These argument keys must match the ones read in onCreate. A null or empty title later falls
     * back to the generic broadcasts string.
     */
    public static GenreBroadcastsFragment newInstance(String title, int id, boolean recordAllEnabled) {
        GenreBroadcastsFragment fragment = new GenreBroadcastsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putInt("Uid", id);
        bundle.putBoolean("RecordAllEnabled", recordAllEnabled);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplicationContext();
        genreId = getArguments().getInt("Uid");
        recordAllEnabled = getArguments().getBoolean("RecordAllEnabled");
        // Presenters are chosen by item class: Broadcast gets a card, GridText is the record-all
        // tile, and a plain String carries the empty-result message.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(Broadcast.class, new BroadcastCardPresenter(getActivity()));
        presenterSelector.addClassPresenter(GridText.class, new GridTextPresenter(getActivity()));
        presenterSelector.addClassPresenter(String.class, new TextPresenter());
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(4);
        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        String title = getArguments().getString("Title");
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        } else {
            setTitle(getString(R.string.broadcasts));
        }
        // Holds back the entrance animation until onResponse calls startEntranceTransition after
        // the first response is handled.
        prepareEntranceTransition();
        setSearchAffordanceColor(getResources().getColor(R.color.accent));
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
        setGridPresenter(gridPresenter);
        setAdapter(rowsAdapter);
        setupBackground();
        // Loading starts in onCreate, so content is requested once per fragment instance and not
        // again on each resume.
        loadBroadcasts();
    }

    /**
     * The earlier request is cancelled first so that two responses cannot both append to
     * rowsAdapter. The cancelled one ends quietly in onFailure.
     */
    private void loadBroadcasts() {
        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }
        broadcastsCall = app.getRetrofit().create(GenreService.class).getGenreBroadcasts(genreId);
        broadcastsCall.enqueue(this);
    }

    private void setupBackground() {
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        backgroundManager = BackgroundManager.getInstance(getActivity());
        // BackgroundManager exists once per activity, so the window is attached only if no one
        // attached it yet. The base color is set only on that first attach.
        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(getResources().getColor(R.color.background));
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // The cast expects BroadcastCardPresenter to render broadcasts as ImageCardView. Its main
        // image becomes the shared "hero" element for the details screen.
        if (item instanceof Broadcast) {
            Bundle extras = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                    "hero").toBundle();
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item);
            startActivity(intent, extras);
        } else if (item instanceof GridText) {
            if (!app.isLoggedIn()) {
                startActivity(LoginActivity.intentFor(app));
            } else {
                // The cache decides the direction. With no "genre" assistant for this id, one is
                // created; with an existing one, it is deleted by its id.
                final RecordingAssistant assistant = RecordingAssistantCache.getInstance(app)
                        .findAssistant("genre", String.valueOf(genreId));
                if (assistant == null) {
                    assistantCall = app.getRetrofit().create(RecordingAssistantService.class)
                            .createRecordingAssistantByGenre(String.valueOf(genreId));
                    assistantCall.enqueue(new Callback<RecordingAssistant.Root>() {
                        @Override
                        public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
                            // The cache changes only after the server confirms. The tile itself is
                            // not touched here; onAssistantsChange rebuilds it.
                            if (response.isSuccessful()) {
                                RecordingAssistantCache.getInstance(app)
                                        .addAssistant(new RecordingAssistant(response.body().getAssistant().getId(),
                                                response.body().getAssistant().getUid(),
                                                response.body().getAssistant().getType()));
                            } else {
                                Toasts.showServerError(app, response);
                            }
                        }

                        @Override
                        public void onFailure(Call<RecordingAssistant.Root> call, Throwable t) {
                            if (!call.isCanceled()) {
                                t.printStackTrace();
                            }
                        }
                    });
                } else {
                    deleteCall = app.getRetrofit().create(RecordingAssistantService.class)
                            .deleteRecordingAssistant(assistant.getId());
                    deleteCall.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                // Removes the same object that was looked up before the request
                                // was sent.
                                RecordingAssistantCache.getInstance(app).removeAssistant(assistant);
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
            }
        }
    }

    /**
     * Only items that implement BackgroundImage and return a non-null image for getImage(320)
     * change backgroundUrl. Any other selection leaves the current background in place.
     */
    public void updateBackground(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage) item).getImage(320);
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundLoad();
            }
        }
    }

    private void loadBackgroundImage(String url) {
        // backgroundManager is null after onDestroy, and getActivity() is null once the fragment
        // is detached, so a task that fires late loads nothing.
        if (backgroundManager != null && getActivity() != null) {
            // Scales to the screen size captured in setupBackground without enlarging smaller
            // images. It then applies a radius-5 blur and the translucent background tint before
            // BackgroundImageTarget hands the image to backgroundManager.
            Picasso.with(app).load(url)
                    .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new BlurTransformation(app, 5))
                    .transform(new ColorFilterTransformation(ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                    .into(new BackgroundImageTarget(backgroundManager));
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    // Debounces background changes while the selection keeps moving.
    private void scheduleBackgroundLoad() {
        // Example: three selections 100 ms apart cancel the first two timers, so only the third
        // URL loads, 400 ms after it was selected.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new BackgroundLoadTask(), 400);
    }

    @Override
    public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
        if (response.isSuccessful()) {
            // A non-empty result puts the optional tile in first at index 0 and appends the
            // broadcasts after it, so 10 broadcasts with recordAllEnabled give 11 items. An empty
            // list instead shows a single String message.
            if (response.body().getBroadcasts().size() > 0) {
                if (recordAllEnabled) {
                    rowsAdapter.add(createRecordAllItem());
                }
                rowsAdapter.addAll(rowsAdapter.size(), response.body().getBroadcasts());
            } else {
                rowsAdapter.add(getString(R.string.genres_no_broadcasts_available));
            }
        } else {
            Toasts.showServerError(app, response);
        }
        // Also runs after a server error status, so the grid does not stay in its prepared state.
        startEntranceTransition();
    }

    @Override
    public void onFailure(Call<BroadcastsResponse> call, Throwable e) {
        // Stays silent for calls cancelled by loadBroadcasts or onDestroy.
        if (!call.isCanceled()) {
            Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with app.getBus().unregister(this) in onPause.
        app.getBus().register(this);
        // Rebinds every item, because change events sent while the fragment was unregistered were
        // never delivered.
        rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getBus().unregister(this);
    }

    @Override
    public void onStop() {
        // Releases the activity's BackgroundManager when the fragment stops.
        backgroundManager.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With this null, loadBackgroundImage skips any load that is posted after destruction.
        backgroundManager = null;
        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }
        if (assistantCall != null) {
            assistantCall.cancel();
        }
        if (deleteCall != null) {
            deleteCall.cancel();
        }
        super.onDestroy();
    }

    @com.squareup.otto.Subscribe
    public void onAssistantsChange(AssistantsChangeEvent event) {
        // Does nothing until the grid holds at least one item, which happens only after the
        // broadcasts response.
        if (rowsAdapter != null) {
            if (rowsAdapter.size() > 0) {
                if (recordAllEnabled) {
                    // A tile already at index 0 is swapped for one rebuilt from the cache.
                    // Otherwise a new tile is inserted at index 0, which can place it ahead of the
                    // empty-result message.
                    if (rowsAdapter.get(0) instanceof GridText) {
                        rowsAdapter.replace(0, createRecordAllItem());
                    } else {
                        boolean isAssistant = RecordingAssistantCache.getInstance(app).findAssistant("genre", String.valueOf(genreId)) != null;
                        GridText text = new GridText(isAssistant
                                ? getString(R.string.genres_stop_record_all)
                                : getString(R.string.genres_record_all));
                        text.setDescription(String.valueOf(getTitle()));
                        text.setImage(isAssistant ? R.drawable.ic_delete_white_48dp : R.drawable.ic_add_white_64dp);
                        rowsAdapter.add(0, text);
                    }
                }
                // Reloads CompactRecordingCache whenever the grid is non-empty, whether or not the
                // tile applies.
                CompactRecordingCache.getInstance(app).reload();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onRecordingsChange(RecordingsChangeEvent event) {
        if (rowsAdapter != null) {
            if (rowsAdapter.size() > 0) {
                // Rebinds all items so the presenters redraw every card from current data.
                rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
            }
        }
    }

    /**
     * Runs on the Timer's thread, so it only posts to handler. backgroundUrl is read when the
     * posted runnable runs, which picks up the latest selection.
     */
    private class BackgroundLoadTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (backgroundUrl != null) {
                        loadBackgroundImage(backgroundUrl);
                    }
                }
            });
        }

    }

    /**
     * The label and icon depend on whether RecordingAssistantCache holds a "genre" assistant for
     * genreId. The description is the fragment's title.
     */
    private GridText createRecordAllItem() {
        boolean isAssistant = RecordingAssistantCache.getInstance(app).findAssistant("genre", String.valueOf(genreId)) != null;
        String title = isAssistant ? getString(R.string.assistant_stop_record_all) : getString(R.string.assistant_record_all);
        int image = isAssistant ? R.drawable.ic_delete_white_48dp : R.drawable.ic_add_white_64dp;
        GridText recordAllGrid = new GridText(title);
        recordAllGrid.setDescription(String.valueOf(getTitle()));
        recordAllGrid.setImage(image);
        return recordAllGrid;
    }
}
