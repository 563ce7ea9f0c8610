package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.u;
import android.support.v17.leanback.widget.aj;
import android.support.v17.leanback.widget.ba;
import android.support.v17.leanback.widget.bb;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.br;
import android.support.v17.leanback.widget.bu;
import android.support.v17.leanback.widget.cm;
import android.support.v17.leanback.widget.d;
import android.support.v17.leanback.widget.j;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.a.b.t;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.GenreService;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.download.DownloadEmpty;
import com.draberix.youtv.download.DownloadPlaceholder;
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

/**
 * Grid of one genre's broadcasts. When enabled, a toggle item first in the grid creates or deletes
 * a recording assistant for the genre.
 */
public class GenreBroadcastsFragment extends u implements ba, bb, Callback<BroadcastsResponse> {

    private final Handler handler = new Handler();
    private d rowsAdapter;
    private int genreId;
    private App app;
    private Call<BroadcastsResponse> broadcastsCall;
    private Call<RecordingAssistant.Root> assistantCall;
    private Call<Void> deleteCall;
    private android.support.v17.leanback.app.b_2 backgroundManager;
    private DisplayMetrics displayMetrics;
    private String backgroundUrl;
    private Timer timer;
    private boolean recordAllEnabled;

    @Override
    public void a_(bl.a_2 i, Object genre, bu.b_2 b, Object r) {
        updateBackground(i, genre, b, (br) r);
    }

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
        // The grid mixes three item types. There is an optional GridText toggle first, then
        // Broadcast cards, or a single String message when the genre has no broadcasts.
        j presenterSelector = new j();
        presenterSelector.a(Broadcast.class, new BroadcastCardPresenter(getActivity()));
        presenterSelector.a(GridText.class, new GridTextPresenter(getActivity()));
        presenterSelector.a(String.class, new TextPresenter());
        cm gridPresenter = new cm();
        gridPresenter.a(4);
        rowsAdapter = new d(presenterSelector);
        String title = getArguments().getString("Title");
        // Null or empty titles fall back to the generic broadcasts title.
        if (title != null && !title.isEmpty()) {
            a((CharSequence) title);
        } else {
            a((CharSequence) getString(R.string.broadcasts));
        }
        c();
        b(getResources().getColor(R.color.accent));
        a((ba) this);
        a((bb) this);
        a(gridPresenter);
        a(rowsAdapter);
        setupBackground();
        loadBroadcasts();
    }

    private void loadBroadcasts() {
        // Cancelling the previous call keeps only one broadcasts request in flight.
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
        backgroundManager = android.support.v17.leanback.app.b_2.a(getActivity());
        if (!backgroundManager.f()) {
            backgroundManager.a(getActivity().getWindow());
            backgroundManager.a(getResources().getColor(R.color.background));
        }
    }

    @Override
    public void a(bl.a_2 i, Object genre, bu.b_2 b, br r) {
        if (genre instanceof Broadcast) {
            Bundle extras = android.support.v4.app.b_2.a(getActivity(),
                    ((aj) i.y).getMainImageView(),
                    "hero").a();
            Intent intent = BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) genre);
            startActivity(intent, extras);
        } else if (genre instanceof GridText) {
            // Creating or deleting an assistant needs a login, so anonymous users are sent to the
            // login screen.
            if (!app.isLoggedIn()) {
                startActivity(LoginActivity.newIntent(app));
            } else {
                // The cache decides the toggle direction. If no assistant is cached for this
                // genre, one is created; otherwise the cached one is deleted. The cache changes
                // only after a successful response.
                final RecordingAssistant assistant = RecordingAssistantCache.getInstance(app)
                        .find("genre", String.valueOf(genreId));
                if (assistant == null) {
                    assistantCall = app.getRetrofit().create(RecordingAssistantService.class)
                            .createRecordingAssistantByGenre(String.valueOf(genreId));
                    assistantCall.enqueue(new Callback<RecordingAssistant.Root>() {
                        @Override
                        public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
                            if (response.isSuccessful()) {
                                RecordingAssistantCache.getInstance(app)
                                        .add(new RecordingAssistant(response.body().getAssistant().getId(),
                                                response.body().getAssistant().getUid(),
                                                response.body().getAssistant().getType()));
                            } else {
                                // Uses the application context, so the error can still show if the
                                // fragment has been detached.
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
                                // Removes the same object that was found in the cache before the
                                // request.
                                RecordingAssistantCache.getInstance(app).remove(assistant);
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

    public void updateBackground(bl.a_2 i, Object genre, bu.b_2 b, br r) {
        if (genre instanceof BackgroundImage) {
            Image image = ((BackgroundImage) genre).getImage(320);
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundLoad();
            }
        }
    }

    private void loadBackgroundImage(String url) {
        // A runnable already posted to the handler still runs after the timer is cancelled. The
        // null checks here cover that case after onDestroy.
        if (backgroundManager != null && getActivity() != null) {
            t.a(app).a(url)
                    .a(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    .b()
                    .c()
                    .a(new b.a.a.a.a_2(app, 5))
                    .a(new b.a.a.a.b_2(android.support.v4.a.b_2.c(getActivity(), R.color.background_translucent)))
                    .a(new BackgroundImageTarget(backgroundManager));
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    // Debounces background changes while the selection keeps moving.
    private void scheduleBackgroundLoad() {
        // A cancelled Timer cannot be reused. Of selections within 400 ms, only the last one
        // loads.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new BackgroundLoadTask(), 400);
    }

    @Override
    public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
        if (response.isSuccessful()) {
            // Worked example: with record-all enabled and 10 broadcasts, position 0 is the toggle
            // and the broadcasts fill positions 1 to 10. An empty list gets only the message and
            // no toggle.
            if (response.body().getBroadcasts().size() > 0) {
                if (recordAllEnabled) {
                    rowsAdapter.b(createRecordAllItem());
                }
                // Appends after whatever is already there, so the toggle stays ahead of the
                // broadcasts.
                rowsAdapter.a(rowsAdapter.d(), response.body().getBroadcasts());
            } else {
                rowsAdapter.b(getString(R.string.genres_no_broadcasts_available));
            }
        } else {
            Toasts.showServerError(app, response);
        }
        // Runs after every HTTP response, successful or not, but not after a network failure.
        h();
    }

    @Override
    public void onFailure(Call<BroadcastsResponse> call, Throwable e) {
        // onDestroy cancels pending calls, and a cancelled call must not show a network error.
        if (!call.isCanceled()) {
            Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with app.getBus().c(this) in onPause.
        app.getBus().b(this);
        rowsAdapter.a(0, rowsAdapter.d());
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getBus().c(this);
    }

    @Override
    public void onStop() {
        backgroundManager.h();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Makes a load that is already posted skip its work.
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

    @com.a.a.h
    public void onAssistantsChange(DownloadPlaceholder event) {
        if (rowsAdapter != null) {
            // Nothing happens before the first broadcasts response has filled the grid.
            if (rowsAdapter.d() > 0) {
                if (recordAllEnabled) {
                    // When position 0 already holds the toggle, a fresh toggle is built from the
                    // current cache state. Otherwise a GridText with the genre strings is used at
                    // position 0.
                    if (rowsAdapter.a(0) instanceof GridText) {
                        rowsAdapter.b(0, createRecordAllItem());
                    } else {
                        boolean isAssistant = RecordingAssistantCache.getInstance(app).find("genre", String.valueOf(genreId)) != null;
                        GridText text = new GridText(isAssistant
                                ? getString(R.string.genres_stop_record_all)
                                : getString(R.string.genres_record_all));
                        rowsAdapter.a(0, text);
                    }
                }
                CompactRecordingCache.getInstance(app).reload();
            }
        }
    }

    @com.a.a.h
    public void onRecordingsChange(DownloadEmpty event) {
        if (rowsAdapter != null) {
            if (rowsAdapter.d() > 0) {
                rowsAdapter.a(0, rowsAdapter.d());
            }
        }
    }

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
     * The label and icon follow whether the cache holds an assistant for this genre, so calling
     * again after a cache change gives the opposite state.
     */
    private GridText createRecordAllItem() {
        boolean isAssistant = RecordingAssistantCache.getInstance(app).find("genre", String.valueOf(genreId)) != null;
        String title = isAssistant ? getString(R.string.assistant_stop_record_all) : getString(R.string.assistant_record_all);
        int image = isAssistant ? R.drawable.ic_delete_white_48dp : R.drawable.ic_add_white_64dp;
        GridText recordAllGrid = new GridText(title);
        recordAllGrid.setDescription(String.valueOf(o()));
        recordAllGrid.setImage(image);
        return recordAllGrid;
    }
}
