/*
 * Shows a four-column grid of broadcasts for one series, filter or recording compilation, with a
 * leading tile that creates or deletes a recording assistant for that content. onCreate chooses
 * the content from the activity's intent extras and starts the Retrofit request; onResponse fills
 * rowsAdapter and ends the entrance transition prepared in onCreate. Selecting an item with a
 * background image starts a 400 ms timer whose task posts to the handler to load a blurred, tinted
 * backdrop. While resumed, the fragment listens on the app bus, so assistant and recording changes
 * rebuild the tile or rebind the cards.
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

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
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

public class BroadcastsFragment extends VerticalGridFragment implements OnItemViewClickedListener, OnItemViewSelectedListener,
        Callback<BroadcastsResponse> {

    /**
     * Milliseconds a selection must stay put before its background loads; each new selection
     * restarts the wait.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 400;

    /**
     * URL of the most recently selected image; the timer task reads it when it fires, so only the
     * last selection in a burst is loaded.
     */
    private String backgroundUrl;
    private Timer backgroundTimer;
    /**
     * The three requests are held in fields so onDestroy can cancel whichever are still pending.
     */
    private Call<BroadcastsResponse> broadcastsCall;
    private Call<RecordingAssistant.Root> assistantCall;
    private Call<Void> recordCall;

    private App app;
    private DisplayMetrics displayMetrics;
    private BackgroundManager backgroundManager;
    private ArrayObjectAdapter rowsAdapter;
    /**
     * contentType and contentId name the source chosen in onCreate ("series", "filter" or
     * "compilation" with its positive id); the tile click and createRecordAllItem use the pair to
     * look up the assistant in RecordingAssistantCache.
     */
    private String contentType;
    private int contentId;
    /**
     * Created with the fragment; the timer task posts to it so loadBackground runs on this
     * handler's thread rather than the Timer thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means unset. These fields come from the fragment arguments, and then from the activity
     * intent, which chooses the content to load in onCreate. Bundle.getInt gives 0, not -1, for a
     * missing key.
     */
    private int seriesId = -1;
    private int filterId = -1;
    private int compilationId = -1;

    @Override
    public void onItemSelected(Presenter.ViewHolder viewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        handleItemSelected(viewHolder, item, rowViewHolder, row);
    }

    /**
     * Stores the title and the three ids in the arguments under the same keys the activity intent
     * uses ("Title", "SeriesId", "FilterId", "RecordingCompilationId").
     */
    public static BroadcastsFragment newInstance(String title,
                                                 int seriesId,
                                                 int filterId,
                                                 int compilationId) {

        BroadcastsFragment fragment = new BroadcastsFragment();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("SeriesId", seriesId);
        args.putInt("FilterId", filterId);
        args.putInt("RecordingCompilationId", compilationId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplicationContext();

        // Presenters for the grid items
        ClassPresenterSelector rowSelector = new ClassPresenterSelector();
        // One adapter holds mixed items: Broadcast cards, the GridText record-all tile, and a
        // plain String message shown when the list is empty.
        rowSelector.addClassPresenter(Broadcast.class, new BroadcastCardPresenter(getActivity()));
        rowSelector.addClassPresenter(GridText.class, new GridTextPresenter(getActivity()));
        rowSelector.addClassPresenter(String.class, new TextPresenter());

        VerticalGridPresenter rowPresenter = new VerticalGridPresenter();
        rowPresenter.setNumberOfColumns(4);

        rowsAdapter = new ArrayObjectAdapter(rowSelector);
        // Holds back the grid's entrance animation until onResponse calls startEntranceTransition.
        prepareEntranceTransition();

        if (getArguments() != null) {
            seriesId = getArguments().getInt("SeriesId");
            filterId = getArguments().getInt("FilterId");
            compilationId = getArguments().getInt("RecordingCompilationId");

            // The intent's Title extra serves only as the default for a missing argument; a null
            // or empty result falls back to the generic broadcasts title.
            String title = getArguments().getString("Title",
                    getActivity().getIntent().getStringExtra("Title"));

            if (title == null || title.isEmpty())
                setTitle(getString(R.string.broadcasts));
             else
                setTitle(title);
        }

        setSearchAffordanceColor(getResources().getColor(R.color.accent));
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
        setGridPresenter(rowPresenter);
        setAdapter(rowsAdapter);

        // Runs before any selection can happen, since loadBackground needs displayMetrics and
        // backgroundManager.
        initBackground();

        // Read extras
        seriesId = getActivity().getIntent().getIntExtra("SeriesId", -1);
        filterId = getActivity().getIntent().getIntExtra("FilterId", -1);
        compilationId = getActivity().getIntent().getIntExtra("RecordingCompilationId", -1);

        // Precedence is series, then filter, then compilation, and only positive ids count.
        // Example: SeriesId 0 and FilterId 7 give contentType "filter" and contentId 7. With none
        // positive the activity finishes and no request is made.
        if (seriesId > 0) {
            contentType = "series";
            contentId = seriesId;
            broadcastsCall = app.getApiService().getSeriesBroadcasts(contentId);
        } else if (filterId > 0) {
            contentType = "filter";
            contentId = filterId;
            broadcastsCall = app.getApiService().getFilterBroadcasts(contentId);
        } else if (compilationId > 0) {
            contentType = "compilation";
            contentId = compilationId;
            broadcastsCall = app.getApiService().getCompilationBroadcasts(contentId);
        } else {
            getActivity().finish();
            return;
        }

        if (broadcastsCall != null)
            broadcastsCall.enqueue(this);
    }

    private void initBackground() {
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        backgroundManager = BackgroundManager.getInstance(getActivity());

        // BackgroundManager.getInstance returns one manager per activity, so a manager that is
        // already attached is reused and keeps its background instead of being reset to the plain
        // color.
        if (backgroundManager.isAttached() == false) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(getResources().getColor(R.color.background));
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {

        // The cast assumes the Broadcast presenter's view is an ImageCardView; its main image
        // becomes the shared element named "hero" in the transition to the details screen.
        if (item instanceof Broadcast) {
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item);

            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(), ((ImageCardView) itemViewHolder.view).getMainImageView(), "hero");

            startActivity(intent, activityOptions.toBundle());
        } else if (item instanceof GridText) {
            if (!app.isLoggedIn()) {
                startActivity(LoginActivity.intentFor(app));
                return;
            }

            // Ignores the click while no content source has been chosen.
            if (contentId < 0 || contentType == null) {
                return;
            }

            final RecordingAssistant assistant = RecordingAssistantCache
                    .getInstance(app)
                    .findAssistant(contentType, String.valueOf(contentId));

            if (assistant == null) {
                switch (contentType) {
                    case "series":
                        assistantCall = app.getRetrofit()
                                .create(RecordingAssistantService.class)
                                .createRecordingAssistantBySeries(String.valueOf(contentId));
                        break;
                    case "filter":
                        assistantCall = app.getRetrofit()
                                .create(RecordingAssistantService.class)
                                .createRecordingAssistantByFilter(String.valueOf(contentId));
                        break;
                    case "compilation":
                        assistantCall = app.getRetrofit()
                                .create(RecordingAssistantService.class)
                                .createRecordingAssistantByCompilation(String.valueOf(contentId));
                        break;
                }

                assistantCall.enqueue(new Callback<RecordingAssistant.Root>() {
                    @Override
                    public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
                        // On success the new assistant's id, uid and type go into the cache, so
                        // the next lookup finds it and the next click deletes it.
                        if (response.isSuccessful()) {
                            RecordingAssistantCache.getInstance(app)
                                    .addAssistant(new RecordingAssistant(
                                            response.body().getAssistant().getId(),
                                            response.body().getAssistant().getUid(),
                                            response.body().getAssistant().getType()));
                        } else {
                            Toasts.showServerError(app, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<RecordingAssistant.Root> call, Throwable t) {
                        // Cancellation comes from onDestroy and is not reported.
                        if (!call.isCanceled())
                            t.printStackTrace();
                    }
                });
            } else {
                // Deletes by the cached assistant's id; the cache entry is removed only after the
                // server confirms.
                recordCall = app.getRetrofit().create(RecordingAssistantService.class)
                        .deleteRecordingAssistant(assistant.getId());

                recordCall.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            RecordingAssistantCache.getInstance(app)
                                    .removeAssistant(assistant);
                        } else {
                            Toasts.showServerError(app, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (!call.isCanceled())
                            t.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Only BackgroundImage items for which getImage(320) returns an image change the backdrop; any
     * other item leaves the current URL and timer untouched.
     */
    public void handleItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {

        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage) item).getImage(320);

            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundLoad();
            }
        }
    }

    private void loadBackground(String url) {
        // The null checks skip the load once onDestroy has cleared the manager or the fragment is
        // detached, which a task posted just before teardown can reach.
        if (backgroundManager != null && getActivity() != null) {
            // The image is scaled down (never up) and center-cropped to the screen size, blurred
            // with radius 5, and tinted with the translucent background color before
            // BackgroundImageTarget passes it to the manager.
            Picasso.with(app)
                    .load(url)
                    .resize(displayMetrics.widthPixels,
                            displayMetrics.heightPixels)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new BlurTransformation(app, 5))
                    .transform(new ColorFilterTransformation(ContextCompat.getColor(
                            getActivity(), R.color.background_translucent)))
                    .into(new BackgroundImageTarget(backgroundManager));

            // The one-shot task has already run, so cancelling here only ends the timer's thread.
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
            }
        }
    }

    private void scheduleBackgroundLoad() {
        // Cancelling the previous timer drops its pending task. With selections 100 ms apart, only
        // the last one loads, 400 ms after it.
        if (backgroundTimer != null)
            backgroundTimer.cancel();

        backgroundTimer = new Timer();
        backgroundTimer.schedule(new BackgroundImageTask(), BACKGROUND_UPDATE_DELAY);
    }

    private class BackgroundImageTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, so the work is posted to handler
            // instead.
            handler.post(() -> {
                if (backgroundUrl != null)
                    loadBackground(backgroundUrl);
            });
        }
    }

    @Override
    public void onResponse(Call<BroadcastsResponse> call,
                           Response<BroadcastsResponse> response) {

        // A non-empty list gets the record-all tile at index 0, followed by the broadcasts. An
        // empty list gets a single message string matching the content type, which TextPresenter
        // shows.
        if (response.isSuccessful()) {
            if (response.body().getBroadcasts().size() > 0) {
                rowsAdapter.add(createRecordAllItem(contentType, contentId));
                rowsAdapter.addAll(rowsAdapter.size(), response.body().getBroadcasts());
            } else {
                switch (contentType) {
                    case "series":
                        rowsAdapter.add(getString(R.string.series_no_broadcasts_available));
                        break;
                    case "filter":
                        rowsAdapter.add(getString(R.string.filter_no_broadcasts_available));
                        break;
                    case "compilation":
                        rowsAdapter.add(getString(R.string.recording_compilation_no_broadcasts_available));
                        break;
                    default:
                        rowsAdapter.add(getString(R.string.broadcasts_empty));
                        break;
                }
            }
        } else {
            // On a server error the grid stays empty, but the entrance transition below still
            // ends.
            Toasts.showServerError(app, response);
        }

        startEntranceTransition();
    }

    /**
     * The tile's text and icon show whether the cache holds an assistant for this type and id: a
     * stop tile with a delete icon when it does, a record tile with an add icon when it does not.
     * The description is the fragment's title.
     */
    private GridText createRecordAllItem(String type, int id) {
        RecordingAssistant assistant = RecordingAssistantCache.getInstance(app)
                .findAssistant(type, String.valueOf(id));

        String text;
        int image;
        if (assistant != null) {
            text = getString(R.string.assistant_stop_record_all);
            image = R.drawable.ic_delete_white_48dp;
        } else {
            text = getString(R.string.assistant_record_all);
            image = R.drawable.ic_add_white_64dp;
        }

        GridText item = new GridText(text);
        item.setDescription(String.valueOf(getTitle()));
        item.setImage(image);

        return item;
    }

    @Override
    public void onFailure(Call<BroadcastsResponse> call, Throwable t) {
        if (!call.isCanceled())
            Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events arrive only between onResume and onPause. Notifying a change over the whole
        // range makes the presenters rebind every card with current data.
        app.getBus().register(this);
        rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getBus().unregister(this);
    }

    @Override
    public void onStop() {
        if (backgroundManager != null)
            backgroundManager.release();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before backgroundManager is cleared; a task already posted then
        // finds the manager null and does nothing.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }

        backgroundManager = null;

        // Cancelled calls reach onFailure, where the isCanceled checks suppress toasts and stack
        // traces.
        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }

        if (assistantCall != null) {
            assistantCall.cancel();
        }

        if (recordCall != null) {
            recordCall.cancel();
        }

        super.onDestroy();
    }

    /**
     * Rebuilds the record-all tile from the cache so its text and icon follow the current
     * assistant state, then reloads CompactRecordingCache.
     */
    @Subscribe
    public void onAssistantsChange(AssistantsChangeEvent download) {
        // There is nothing to update until the broadcasts response has filled the grid.
        if (rowsAdapter == null || rowsAdapter.size() <= 0) return;

        // After a non-empty response, index 0 holds the tile and is replaced. If it holds
        // something else, such as the empty-list message, a new tile is inserted in front.
        if ((seriesId > 0 || filterId > 0 || compilationId > 0)) {
            if (rowsAdapter.get(0) instanceof GridText)
                rowsAdapter.replace(0, createRecordAllItem(contentType, contentId));
            else
                rowsAdapter.add(0, createRecordAllItem(contentType, contentId));
        }

        CompactRecordingCache.getInstance(app).reload();
    }

    /**
     * Rebinds all items so the cards redraw with current recording data; this is skipped while the
     * grid is still empty.
     */
    @Subscribe
    public void onRecordingsChange(RecordingsChangeEvent download) {
        if (rowsAdapter == null || rowsAdapter.size() <= 0) return;

        rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
    }
}
