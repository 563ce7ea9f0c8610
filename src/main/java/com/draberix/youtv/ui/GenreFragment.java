/*
 * Shows genres as browsable rows and swaps in a blurred background for the focused item after a
 * short delay. onCreate fetches the genre collection through Retrofit, and showGenres builds one
 * row per genre: an "all" entry first, then its subgenres. Clicks open GenreActivity. Each
 * selection stores the item's image URL in backgroundUrl and restarts a 300 ms Timer whose task
 * posts back through handler, so only the last selection within that window loads a picture.
 * onDestroy cancels both the timer and the pending request.
 */
package com.draberix.youtv.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.GenreService;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Genre;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.presenters.GenrePresenter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenreFragment extends BaseRowsFragment implements OnItemViewClickedListener, OnItemViewSelectedListener {

    /**
     * Shared between selection and the timer task; the task reads whatever value is current when
     * it fires, not the value present when it was scheduled.
     */
    private String backgroundUrl;

    private App app;
    /**
     * Kept so onDestroy can cancel a request that is still in flight.
     */
    private Call<Genre.Collection> genresCall;
    /**
     * At most one pending delay timer; each new selection replaces it.
     */
    private Timer backgroundTimer;
    /**
     * Screen size, used as the upper bound when resizing background images.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Created with the fragment, so posted work runs on that thread's looper instead of the
     * Timer's worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * Forwards to onBackgroundChanged.
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        onBackgroundChanged(viewHolder, item, rowViewHolder, row);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The fragment itself handles both clicks and selection changes.
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);

        loadGenres();
    }

    private void loadGenres() {
        genresCall = app.getRetrofit().create(GenreService.class).getGenres();
        genresCall.enqueue(new Callback<Genre.Collection>() {
            @Override
            public void onResponse(final Call<Genre.Collection> call, final Response<Genre.Collection> response) {
                // A non-2xx response shows a server error toast and leaves the page without rows.
                if (response.isSuccessful()) {
                    showGenres(response.body().getGenres());
                } else {
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(final Call<Genre.Collection> call, final Throwable t) {
                // A cancel from onDestroy also arrives here and stays silent; other failures show
                // a network error toast.
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(app);
                }
                t.printStackTrace();
            }
        });
    }

    public void showGenres(final ArrayList<Genre> genres) {
        final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        for (final Genre genre : genres) {
            final ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new GenrePresenter());
            // Position 0 is a synthetic entry that carries the parent genre's id and image but the
            // localized "all" label; subgenres start at position 1. A genre with subgenres A and B
            // therefore reads: all, A, B.
            listRowAdapter.add(0, new Genre(genre.getId(), getString(R.string.genres_all), genre.getImageId()));
            listRowAdapter.addAll(1, genre.getSubgenres());
            final HeaderItem header = new HeaderItem(genre.getName());
            mRowsAdapter.add(new ListRow(header, listRowAdapter));
        }
        // Replaces any previous adapter, so each call rebuilds every row.
        setAdapter(mRowsAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a delayed background load from firing after the fragment is gone.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }

        if (genresCall != null) {
            genresCall.cancel();
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Genre) {
            final Genre genre = (Genre) item;
            // The last argument is false only when the name equals the same "all" string resource,
            // so the synthetic entry is recognised by its label and not by its id.
            startActivity(GenreActivity.createIntent(getActivity(), genre.getId(), genre.getName(), !genre.getName().equals(getString(R.string.genres_all))));
        }
    }

    private void applyBackground(final String uri) {
        // The timer can fire after the fragment is detached, and without an activity there is no
        // context for colors or BackgroundManager.
        if (getActivity() != null) {
            // The picture is scaled down, never up, to cover the screen, then center-cropped,
            // blurred with radius 5 and tinted with the translucent background color before
            // BackgroundManager shows it.
            Picasso.with(app).load(uri).resize(displayMetrics.widthPixels, displayMetrics.heightPixels).centerCrop().onlyScaleDown().transform(new jp.wasabeef.picasso.transformations.BlurTransformation(app, 5)).transform(new jp.wasabeef.picasso.transformations.ColorFilterTransformation(ContextCompat.getColor(getActivity(), R.color.background_translucent))).into(new BackgroundImageTarget(BackgroundManager.getInstance(getActivity())));

            // We cancel the timer as soon as we are loading the background
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
            }
        }
    }

    private void scheduleBackgroundUpdate() {
        // Cancelling the previous timer drops its pending task, so rapid focus changes restart the
        // 300 ms wait instead of stacking loads.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        // A cancelled Timer cannot schedule again, so each call needs a new instance.
        backgroundTimer = new Timer();
        backgroundTimer.schedule(new BackgroundTimerTask(), 300);
    }

    public void onBackgroundChanged(final Presenter.ViewHolder viewHolder, final Object item, final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        if (item instanceof BackgroundImage) {
            final BackgroundImage image = (BackgroundImage) item;
            // If getImage(320) returns null, the background and the timer are left as they are.
            final Image img = image.getImage(320);
            if (img != null) {
                backgroundUrl = img.getUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    private class BackgroundTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, so the view work is handed to
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (backgroundUrl != null) {
                        applyBackground(backgroundUrl);
                    }
                }
            });
        }
    }
}
