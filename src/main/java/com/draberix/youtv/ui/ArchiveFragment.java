/*
 * Shows a browse screen of rows for the signed-in user: the newest recordings, the recording
 * collections, and a downloads row placed first whenever local downloads exist. onCreate builds
 * the two server-backed rows and wires the listeners, and each onResume registers on the event bus
 * and reloads the rows through Retrofit calls and the download store. Between onResume and
 * onPause, download start and completion events on the bus refresh the downloads row. Selecting an
 * item that has an image starts a 300 ms timer whose task posts back to the fragment's handler to
 * load a blurred, tinted screen background, and each new selection replaces the pending timer.
 * Clicks open broadcast details or a collection screen, and onDestroy cancels the timer and any
 * in-flight calls.
 */
package com.draberix.youtv.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.BaseOnItemViewSelectedListener;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingCollectionService;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.download.DownloadCompleteEvent;
import com.draberix.youtv.download.DownloadStartedEvent;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.models.RecordingCollection;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.RecordingCollectionPresenter;
import com.draberix.youtv.presenters.TextPresenter;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.ObjectListAdapter;
import com.draberix.youtv.helpers.Toasts;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArchiveFragment extends BaseRowsFragment
        implements BaseOnItemViewClickedListener, BaseOnItemViewSelectedListener, Callback<RecordingCollection.Collection> {
    /**
     * Timer tasks run on the Timer's own thread, so background loads are posted through this
     * handler, which is bound to the thread that created the fragment.
     */
    private final Handler handler = new Handler();
    private ArrayObjectAdapter rowsAdapter;
    private ObjectListAdapter collectionsAdapter;
    private ObjectListAdapter latestRecordingsAdapter;
    /**
     * Null while no downloads row exists; when non-null, the downloads row is always at index 0 of
     * rowsAdapter.
     */
    private ObjectListAdapter downloadsAdapter;
    private Call<RecordingCollection.Collection> collectionsCall;
    private Call<Recording.Collection> recordingsCall;
    /**
     * The most recently selected image URL, read by the timer task when it fires rather than when
     * it was scheduled.
     */
    private String backgroundUrl;
    private DisplayMetrics metrics;
    /**
     * Holds at most one pending background load and is replaced on every selection.
     */
    private Timer timer;
    private App app;
    /**
     * Creation time of the download store snapshot last shown; null makes the next updateDownloads
     * apply the store whatever its time.
     */
    private Calendar lastUpdate;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App)getActivity().getApplication();
        // One selector is shared by both server rows and picks a card presenter by item class;
        // String items are the placeholder messages for empty or signed-out rows.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(RecordingCollection.class, new RecordingCollectionPresenter());
        presenterSelector.addClassPresenter(Broadcast.class, new BroadcastCardPresenter(getActivity()));
        presenterSelector.addClassPresenter(String.class, new TextPresenter());

        // Latest recordings is appended first and collections second, so inserting the downloads
        // row at 0 later shifts both down by one.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        latestRecordingsAdapter = new ObjectListAdapter(presenterSelector);
        latestRecordingsAdapter.setHasStableIds(true);
        rowsAdapter.add(
                new ListRow(new HeaderItem(getString(R.string.collections_latest_recordings)),
                        latestRecordingsAdapter));

        collectionsAdapter = new ObjectListAdapter(presenterSelector);
        collectionsAdapter.setHasStableIds(true);
        rowsAdapter.add(
                new ListRow(new HeaderItem(getString(R.string.collections_title)), collectionsAdapter));

        BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
        // A plain color is set first so the screen has a background before any image arrives.
        backgroundManager.setColor(
                ContextCompat.getColor(getActivity(), R.color.background));

        metrics = new DisplayMetrics();
        // The screen size is measured once here and used to size every background image.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        setAdapter(rowsAdapter);
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
    }

    private void loadBackground(String url) {
        // The check covers a timer-posted load that runs after the fragment has left its activity.
        if (getActivity() != null) {
            Picasso
                    .with(app)
                    .load(url)
                    .resize(metrics.widthPixels, metrics.heightPixels)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new BlurTransformation(app, 5))
                    .transform(new ColorFilterTransformation(ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                    .into(new BackgroundImageTarget(BackgroundManager.getInstance(getActivity())));

            if (timer != null) {
                // The timer's single task has already run by now, so cancelling ends the Timer's
                // thread.
                timer.cancel();
            }
        }
    }

    private void scheduleBackgroundUpdate() {
        // Cancelling the previous timer means only the last selection inside the 300 ms window
        // loads; for example, three cards selected 100 ms apart load only the third, 300 ms after
        // it was selected.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new BackgroundTimerTask(), 300);
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage)item).getImage(320);

            // Items whose image lookup returns null leave the current background as it is.
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means bus events reach this fragment only
        // while it is resumed.
        app.getBus().register(this);

        Tracker tracker = app.getTracker();
        tracker.setScreenName("Archive");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Rows are reloaded on every resume, so they are current after returning from details or
        // collection screens. When signed out, each row is cleared and shows a message string
        // instead. An existing downloads row is emptied but kept, and is filled again on the next
        // signed-in resume.
        if (app.isSignedIn()) {
            // Load latest recordings
            recordingsCall = app.getRetrofit().create(RecordingService.class)
                    .getRecentRecordings(24);
            recordingsCall.enqueue(
                    new Callback<Recording.Collection>() {
                        @Override
                        public void onResponse(Call<Recording.Collection> call, Response<Recording.Collection> response) {
                            if (response.isSuccessful()) {
                                // An empty result is replaced by a single placeholder string so
                                // the row is not left blank.
                                latestRecordingsAdapter.replaceAll(response.body().getAll());

                                if (latestRecordingsAdapter.size() == 0) {
                                    latestRecordingsAdapter.add(getString(R.string.collections_recordings_empty));
                                }
                            }
                            else {
                                Toasts.showServerError(app, response);
                            }
                        }

                        @Override
                        public void onFailure(Call<Recording.Collection> call, Throwable t) {
                            // This failure path only prints the stack trace, and a cancel from
                            // onDestroy stays silent.
                            if (!call.isCanceled()) {
                                t.printStackTrace();
                            }
                        }
                    });

            // Reload collections
            collectionsCall = app.getRetrofit().create(RecordingCollectionService.class)
                    .getRecordingCollections();
            // The fragment itself is the callback, so the answer arrives in onResponse and
            // onFailure below.
            collectionsCall.enqueue(this);

            updateDownloads();
        }
        else {
            collectionsAdapter.removeAll();
            latestRecordingsAdapter.removeAll();

            if (downloadsAdapter != null) {
                downloadsAdapter.removeAll();
                // Resetting the timestamp forces the next signed-in updateDownloads to refill the
                // row even if the store has not changed.
                lastUpdate = null;
            }

            latestRecordingsAdapter.add(getString(R.string.archive_not_signed_in));
            collectionsAdapter.add(getString(R.string.archive_not_signed_in));
        }
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops download events from reaching the fragment once
        // it is paused.
        app.getBus().unregister(this);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is nulled so a later loadBackground finds nothing to cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Both calls are cancelled so their callbacks see isCanceled and show no error after the
        // screen is gone.
        if (collectionsCall != null) {
            collectionsCall.cancel();
        }

        if (recordingsCall != null) {
            recordingsCall.cancel();
        }
    }

    @Override
    public void onResponse(Call<RecordingCollection.Collection> call, Response<RecordingCollection.Collection> response) {
        if (response.isSuccessful()) {
            // Unlike the latest-recordings row, an empty collection list gets no placeholder and
            // leaves the row empty.
            collectionsAdapter.replaceAll(response.body().getRecordingCollections());
        }
        else {
            Toasts.showServerError(app, response);
        }
    }

    @Override
    public void onFailure(Call<RecordingCollection.Collection> call, Throwable t) {
        if (!call.isCanceled()) {
            Toasts.showNetworkError(app);
        }
    }

    private void updateDownloads() {
        DownloadStore downloadStore = DownloadStore.getInstance(getActivity());

        // Only a store snapshot created after the last one shown is applied; a second event with
        // the same creation time is skipped.
        if (lastUpdate == null || downloadStore.getCreatedAt().after(lastUpdate)) {
            if (downloadStore.getDownloads().size() > 0) {
                // The row is created on the first non-empty snapshot and inserted at index 0 so it
                // appears above the server rows.
                if (downloadsAdapter == null) {
                    downloadsAdapter = new ObjectListAdapter(new BroadcastCardPresenter(getActivity()));
                    downloadsAdapter.setHasStableIds(true);
                    rowsAdapter.add(0,
                            new ListRow(new HeaderItem(getString(R.string.archive_category_downloaded)),
                                    downloadsAdapter));
                }

                downloadsAdapter.replaceAll(downloadStore.getDownloads());
            }
            else if (downloadsAdapter != null) {
                // Removing index 0 relies on the downloads row always being inserted at 0 while
                // the other rows are only appended.
                rowsAdapter.removeItems(0, 1);
                downloadsAdapter = null;
            }

            // Recorded in both branches, so an empty store is also not applied twice.
            lastUpdate = downloadStore.getCreatedAt();
        }
    }

    @Subscribe
    public void onDownloadStarted(DownloadStartedEvent event) {
        // Download starts and completions both run the same timestamp-guarded refresh.
        updateDownloads();
    }

    @Subscribe
    public void onDownloadComplete(DownloadCompleteEvent event) {
        updateDownloads();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        // Downloads are checked first: a finished download opens details with its local file, any
        // other status opens the normal details screen.
        if (item instanceof BroadcastDownload) {
            ImageView imageView = ((ImageCardView)itemViewHolder.view).getMainImageView();

            // The card image is the shared element named "hero" for the transition into the
            // details screen.
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    imageView,
                    "hero").toBundle();
            BroadcastDownload download = (BroadcastDownload)item;

            if (download.getStatus() == BroadcastDownload.Status.DOWNLOADED) {
                startActivity(
                        BroadcastDetailsActivity.newFileIntent(getActivity(), download.getBroadcast(), download.getFile()),
                        bundle);
            }
            else {
                startActivity(BroadcastDetailsActivity.newIntent(getActivity(), download.getBroadcast()), bundle);
            }
        }
        else if (item instanceof Broadcast) {
            // The item view is cast to ImageCardView, so every Broadcast in these rows must be
            // shown by a card presenter.
            ImageView imageView = ((ImageCardView)itemViewHolder.view).getMainImageView();

            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    imageView,
                    "hero").toBundle();
            startActivity(BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast)item), bundle);
        }
        else if (item instanceof RecordingCollection) {
            RecordingCollection collection = (RecordingCollection)item;
            // Collections open without a shared-element transition; String placeholder items fall
            // through and do nothing.
            startActivity(CollectionActivity.createIntent(getActivity(), collection));
        }
    }

    private class BackgroundTimerTask extends TimerTask {
        @Override
        public void run() {
            // Posting moves the Picasso load and BackgroundManager access off the Timer thread
            // onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (backgroundUrl != null) {
                        loadBackground(backgroundUrl);
                    }
                }
            });
        }
    }
}
