/*
 * Builds the home browse screen as four horizontal rows: filters, most viewed broadcasts, most
 * viewed series and top recording compilations. Each row is filled by its own asynchronous request
 * started in onViewCreated, and each response reports readiness to the fragment host. A broadcast
 * click opens its details with a shared image transition, while filters, series and compilations
 * open a broadcasts grid. Selecting an item with an image changes the window background after a
 * short delay, through timer, backgroundUrl and handler. A RecordingsChangeEvent, received only
 * between onResume and onPause, rebinds the broadcasts row.
 */
package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.BaseOnItemViewSelectedListener;
import android.util.DisplayMetrics;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.FilterService;
import com.draberix.youtv.api.RecordingCompilationService;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.ObjectListAdapter;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.Filter;
import com.draberix.youtv.models.FiltersResponse;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.RecordingCompilation;
import com.draberix.youtv.models.RecordingCompilationResponse;
import com.draberix.youtv.models.Series;
import com.draberix.youtv.models.SeriesResponse;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.FilterPresenter;
import com.draberix.youtv.presenters.RecordingCompilationPresenter;
import com.draberix.youtv.presenters.SeriesPresenter;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainBrowseFragment extends BaseRowsFragment implements BaseOnItemViewClickedListener, BaseOnItemViewSelectedListener {

    /**
     * Bound to the looper of the creating thread. BackgroundUpdateTask posts through it so the
     * image load leaves the Timer thread.
     */
    private final Handler handler = new Handler();
    private ObjectListAdapter broadcastsAdapter;
    private ArrayObjectAdapter rowsAdapter;
    private ArrayObjectAdapter filtersAdapter;
    private ArrayObjectAdapter seriesAdapter;
    private ArrayObjectAdapter compilationsAdapter;
    private App app;
    private Timer timer;
    private Call<FiltersResponse> filtersCall;
    private Call<BroadcastsResponse> broadcastsCall;
    private Call<SeriesResponse> seriesCall;
    private Call<RecordingCompilationResponse> compilationsCall;
    /**
     * Holds the URL of the latest selection. The delayed task reads it only when it runs.
     */
    private String backgroundUrl;
    private DisplayMetrics displayMetrics;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (App) getActivity().getApplicationContext();
        // app has to be set before these two calls, since both use it. The row adapters must exist
        // before loadContent, because its callbacks write into them.
        setupRows();
        loadContent();
        // The screen size is stored for later background loads, which happen only after a
        // selection starts one.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
    }

    private void loadBackgroundImage(String url) {
        // Skipped once the fragment is detached, for example when a posted task arrives too late.
        if (getActivity() != null) {
            // Scales to the screen size without enlarging smaller images, blurs with radius 5 and
            // applies the translucent background tint. The activity's BackgroundManager is looked
            // up again on every load.
            Picasso.with(app).load(url)
                    .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new jp.wasabeef.picasso.transformations.BlurTransformation(app, 5))
                    .transform(new jp.wasabeef.picasso.transformations.ColorFilterTransformation(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                    .into(new BackgroundImageTarget(android.support.v17.leanback.app.BackgroundManager.getInstance(getActivity())));
            // Cancelling the timer after the load starts also ends the Timer's thread.
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    // Debounces background changes while the selection keeps moving.
    private void scheduleBackgroundLoad() {
        // Example: selections 100 ms apart keep cancelling the pending timer, so only the last one
        // loads, 300 ms after it was made.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new BackgroundUpdateTask(), 300);
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        // Only items that implement BackgroundImage and return a non-null image for getImage(320)
        // change backgroundUrl. Other items keep the current background.
        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage) item).getImage(320);
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundLoad();
            }
        }
    }

    private void setupRows() {
        // Rows appear top to bottom in the order they are added. Each row keeps its own adapter so
        // a response can fill it later.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        filtersAdapter = new ArrayObjectAdapter(new FilterPresenter());
        rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.filters)), filtersAdapter));

        broadcastsAdapter = new ObjectListAdapter(new BroadcastCardPresenter(getActivity()));
        // Marks this row's item ids as stable. This is the row that notifyDataChanged refreshes on
        // resume and on recording changes.
        broadcastsAdapter.setHasStableIds(true);
        rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.most_viewed_broadcasts)), broadcastsAdapter));

        seriesAdapter = new ArrayObjectAdapter(new SeriesPresenter());
        rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.most_viewed_series)), seriesAdapter));

        compilationsAdapter = new ArrayObjectAdapter(new RecordingCompilationPresenter());
        rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.top_recording_compilations)), compilationsAdapter));

        setAdapter(rowsAdapter);
    }

    private void loadContent() {
        // The four requests run in parallel and can finish in any order. Each one inserts at index
        // 0 of its own row's adapter, so where a row sits never depends on arrival order.
        filtersCall = app.getFiltersApi().getFilters();
        filtersCall.enqueue(new Callback<FiltersResponse>() {
            @Override
            public void onResponse(Call<FiltersResponse> call, Response<FiltersResponse> response) {
                if (response.isSuccessful()) {
                    filtersAdapter.addAll(0, response.body().getFilters());
                } else {
                    Toasts.showServerError(getActivity(), response);
                }
                // Called after every response, successful or not, so the host hears about
                // readiness up to four times, starting with the first reply.
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

            @Override
            public void onFailure(Call<FiltersResponse> call, Throwable e) {
                // Shows nothing for calls cancelled in onDestroy.
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(getActivity());
                }
            }
        });

        // The broadcasts and series requests use the same filter key and count.
        broadcastsCall = app.getRetrofit().create(FilterService.class).getFilterBroadcasts("most-recordings", 24);
        broadcastsCall.enqueue(new Callback<BroadcastsResponse>() {
            @Override
            public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
                if (response.isSuccessful()) {
                    broadcastsAdapter.insertAll(0, response.body().getBroadcasts());
                } else {
                    Toasts.showServerError(getActivity(), response);
                }
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

            @Override
            public void onFailure(Call<BroadcastsResponse> call, Throwable e) {
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(getActivity());
                }
            }
        });

        seriesCall = app.getRetrofit().create(FilterService.class).getFilterSeries("most-recordings", 24);
        seriesCall.enqueue(new Callback<SeriesResponse>() {
            @Override
            public void onResponse(Call<SeriesResponse> call, Response<SeriesResponse> response) {
                if (response.isSuccessful()) {
                    seriesAdapter.addAll(0, response.body().getSeries());
                } else {
                    Toasts.showServerError(getActivity(), response);
                }
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

            @Override
            public void onFailure(Call<SeriesResponse> call, Throwable e) {
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(getActivity());
                }
            }
        });
        // The compilations request takes no filter key or count.
        compilationsCall = app.getRetrofit().create(RecordingCompilationService.class).getPublicRecordingCompilations();
        compilationsCall.enqueue(new Callback<RecordingCompilationResponse>() {
            @Override
            public void onResponse(Call<RecordingCompilationResponse> call, Response<RecordingCompilationResponse> response) {
                if (response.isSuccessful()) {
                    compilationsAdapter.addAll(0, response.body().getCompilations());
                } else {
                    Toasts.showServerError(getActivity(), response);
                }
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

            @Override
            public void onFailure(Call<RecordingCompilationResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(getActivity());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with app.getBus().unregister(this) in onPause.
        app.getBus().register(this);
        // Refreshes CompactRecordingCache only when its data has expired. It then rebinds the
        // broadcast cards, since change events sent while the fragment was paused were never
        // delivered.
        CompactRecordingCache.getInstance(app).refreshIfExpired();
        if (broadcastsAdapter != null) {
            broadcastsAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getBus().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onRecordingsChangeEvent(RecordingsChangeEvent event) {
        // Only the broadcasts row is rebound. The filter, series and compilation rows stay as they
        // are.
        broadcastsAdapter.notifyDataChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops any pending background load. The calls are then cancelled so their callbacks see
        // isCanceled() and show no toast after destruction.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }
        if (filtersCall != null) {
            filtersCall.cancel();
        }
        if (seriesCall != null) {
            seriesCall.cancel();
        }
        if (compilationsCall != null) {
            compilationsCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        // The shared "hero" transition needs the card's main image view. It assumes a Broadcast
        // card's view holder is an ImageCardView.
        if (item instanceof Broadcast) {
            Bundle bundle = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                    "hero").toBundle();
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item);
            startActivity(intent, bundle);
        } else if (item instanceof Filter) {
            // Filters, series and compilations all open BroadcastsGridActivity. They differ only
            // in the factory method that builds the intent from the item's id and title.
            Filter filter = (Filter) item;
            Intent intent = BroadcastsGridActivity.newFilterIntent(getActivity(), filter.getId(), filter.getTitle());
            startActivity(intent);
        } else if (item instanceof Series) {
            Series series = (Series) item;
            Intent intent = BroadcastsGridActivity.newSeriesIntent(getActivity(), series.getId(), series.getTitle());
            startActivity(intent);
        } else if (item instanceof RecordingCompilation) {
            RecordingCompilation compilation = (RecordingCompilation) item;
            Intent intent = BroadcastsGridActivity.newRecordingCompilationIntent(getActivity(), compilation.getId(), compilation.getTitle());
            startActivity(intent);
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts to handler. The URL is read when the
     * runnable runs, which means the latest selection is the one loaded.
     */
    private class BackgroundUpdateTask extends TimerTask {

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

}
