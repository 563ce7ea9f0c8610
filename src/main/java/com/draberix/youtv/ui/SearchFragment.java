/*
 * Runs searches for the leanback search screen and shows each result set as one row of cards. A
 * submitted query clears the rows. Outside a collection it searches broadcasts and then, after
 * that succeeds for a logged-in user, recordings in a second row; inside a collection it searches
 * only that collection's recordings. Every request is answered by a ResultsCallback, which builds
 * a ListRow of Broadcast cards or a single label holding the empty message. Selecting a card with
 * an image schedules a delayed background change on a Timer, whose task posts back through handler
 * to load a blurred, tinted picture into the BackgroundManager. onStop cancels the requests and
 * releases the background, and onDestroy stops the timer.
 */
package com.draberix.youtv.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.SpeechOrbView;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.ErrorsResponse;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.LabelPresenter;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Annotation;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class SearchFragment extends android.support.v17.leanback.app.SearchFragment implements android.support.v17.leanback.app.SearchFragment.SearchResultProvider, OnItemViewClickedListener, OnItemViewSelectedListener {
    private App app;

    /**
     * There is one call per search kind, kept so that a newer query or onStop can cancel it.
     */
    private Call<BroadcastsResponse> searchCall;
    private Call<BroadcastsResponse> recordingsCall;
    private Call<BroadcastsResponse> collectionCall;

    /**
     * Leanback reads this adapter as the search results; it is cleared before each search.
     */
    private ArrayObjectAdapter rowsAdapter;
    private BackgroundManager backgroundHelper;
    private DisplayMetrics displayMetrics;
    private Timer backgroundTimer;
    /**
     * The image address of the most recently selected card. The timer task reads it when it fires,
     * so only the latest selection is loaded.
     */
    private String backgroundUrl;
    /**
     * Created on the thread that constructs the fragment, so timer tasks can post view work back
     * to it.
     */
    private final Handler handler = new Handler();

    /**
     * null means a plain search. It is set only when the activity intent has COLLECTION_ID, and
     * Integer is used so that null can mark its absence.
     */
    private Integer collectionId;
    private String collectionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBackground();

        if (getActivity().getIntent().hasExtra("COLLECTION_ID")) {
            collectionId = getActivity().getIntent().getIntExtra("COLLECTION_ID", 0);
            collectionName = getActivity().getIntent().getExtras().getString("COLLECTION_NAME", "");
        }

        app = (App)getActivity().getApplicationContext();

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setSearchResultProvider(this);
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_youtv));
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
        // No speech callback is kept here. onResume clears it again, so one set by the hosting
        // activity after this point is dropped on resume.
        setSpeechRecognitionCallback(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The voice search button is hidden, so queries come only from typed text.
        SpeechOrbView speechOrb = (SpeechOrbView) view.findViewById(R.id.lb_search_bar_speech_orb);
        speechOrb.setVisibility(View.GONE);
    }

    private void setupBackground() {
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        backgroundHelper = BackgroundManager.getInstance(getActivity());
        // BackgroundManager is tied to the activity, so it is attached only once, and the solid
        // color is set only on that first attach. That color stays until an image loads.
        if (!backgroundHelper.isAttached()) {
            backgroundHelper.attach(getActivity().getWindow());
            backgroundHelper.setColor(getResources().getColor(R.color.background));
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone starts no search; only a submitted query does, through onQueryTextSubmit().
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        clearAndSearch(query);
        return true;
    }

    private void clearAndSearch(String query) {
        rowsAdapter.clear();
        // An empty query or the literal text "nil" starts no request and just leaves the rows
        // cleared.
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            search(query);
        }
    }

    /**
     * Runs after a ResultsCallback has added its row; searchBroadcasts uses it to start the
     * recordings search.
     */
    private interface SearchCompleteListener {
        void onComplete();
    }

    /**
     * Turns one search response into one row titled by title. With a position the row is inserted
     * at that index; without one it is appended.
     */
    private class ResultsCallback implements Callback<BroadcastsResponse> {
        private Integer position;
        private String title;
        private String emptyMessage;
        private SearchCompleteListener completeListener;

        /**
         * searchBroadcasts passes position 0 so the broadcasts row comes first.
         */
        public ResultsCallback(String title, String emptyMessage, int position, SearchCompleteListener completeListener) {
            this.title = title;
            this.emptyMessage = emptyMessage;
            this.position = position;
            this.completeListener = completeListener;
        }

        /**
         * Rows built by this constructor are appended and have no completion hook.
         */
        public ResultsCallback(String title, String emptyMessage) {
            this.title = title;
            this.emptyMessage = emptyMessage;
        }

        @Override
        public void onResponse(Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
            if (response.isSuccessful()) {
                // The selector lets one row hold Broadcast cards or a String label, so an empty
                // result shows emptyMessage as its only item.
                ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                presenterSelector.addClassPresenter(Broadcast.class, new BroadcastCardPresenter(getActivity()));
                presenterSelector.addClassPresenter(String.class, new LabelPresenter());

                ArrayObjectAdapter broadcastsAdapter = new ArrayObjectAdapter(presenterSelector);

                if (response.body().getBroadcasts().size() > 0) {
                    broadcastsAdapter.addAll(0, response.body().getBroadcasts());
                } else {
                    broadcastsAdapter.add(0, emptyMessage);
                }

                if (position != null) {
                    rowsAdapter.add(position, new ListRow(new HeaderItem(title), broadcastsAdapter));
                } else {
                    rowsAdapter.add(new ListRow(new HeaderItem(title), broadcastsAdapter));
                }

                // Runs only on success, so the recordings search is skipped when the broadcast
                // search fails.
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            } else {
                try {
                    // The error body is converted to ErrorsResponse as on the other screens; if
                    // conversion fails, the exception is only logged.
                    Converter<ResponseBody, ErrorsResponse> errorsConverter = app.getRetrofit().responseBodyConverter(ErrorsResponse.class, new Annotation[0]);
                    ErrorsResponse errors = errorsConverter.convert(response.errorBody());
                    Toast.makeText(getActivity(), errors.getMessages(), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Call<BroadcastsResponse> call, Throwable t) {
            // Requests cancelled for a newer query or by onStop stay silent here.
            if (!call.isCanceled()) {
                Toast.makeText(getActivity(), R.string.network_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void search(final String query) {
        rowsAdapter.clear();
        // The recordings search of an earlier query is cancelled too, so its row can't follow.
        if (recordingsCall != null) {
            recordingsCall.cancel();
        }

        // A collection id set from the intent restricts every query to that collection's
        // recordings.
        if (collectionId == null) {
            searchBroadcasts(query);
        } else {
            searchCollectionRecordings(query);
        }
    }

    private void searchCollectionRecordings(final String query) {
        // Each search kind cancels its own earlier call before starting a new one.
        if (collectionCall != null) {
            collectionCall.cancel();
        }

        // The title is formatted with the query first and the collection name second.
        final String title = String.format(getString(R.string.broadcast_search_results_recording_collections), query, collectionName);
        final String emptyMessage = getString(R.string.broadcast_search_results_recording_collections_empty);
        // A RecordingService is created from the shared Retrofit instance on each search rather
        // than kept.
        final RecordingService apiService = app.getRetrofit().create(RecordingService.class);
        collectionCall = apiService.searchRecordingsInCollection(query, collectionId);
        collectionCall.enqueue(new ResultsCallback(title, emptyMessage));
    }

    private void searchRecordings(final String query) {
        if (recordingsCall != null) {
            recordingsCall.cancel();
        }

        final String title = String.format(getString(R.string.broadcast_search_results_recordings), query);
        final String emptyMessage = getString(R.string.broadcast_search_results_recordings_empty);
        final RecordingService apiService = app.getRetrofit().create(RecordingService.class);
        recordingsCall = apiService.searchRecordings(query);
        recordingsCall.enqueue(new ResultsCallback(title, emptyMessage));
    }

    private void searchBroadcasts(final String query) {
        if (searchCall != null) {
            searchCall.cancel();
        }

        final String title = String.format(getString(R.string.broadcast_search_results_broadcasts), query);
        final String emptyMessage = getString(R.string.broadcast_search_results_broadcasts_empty);
        searchCall = app.getApiService().searchBroadcasts(query);

        // Recordings are searched only after the broadcasts row exists and only for a logged-in
        // user. The broadcasts row is inserted at 0 and the recordings row appended, so broadcasts
        // come first.
        searchCall.enqueue(new ResultsCallback(title, emptyMessage, 0, new SearchCompleteListener() {
            @Override
            public void onComplete() {
                if (app.isLoggedIn()) {
                    searchRecordings(query);
                }
            }
        }));
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        updateBackgroundImage(itemViewHolder, item, rowViewHolder, row);
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Broadcast) {
            // Only Broadcast items open details, and label items do nothing. The card's main image
            // is passed as the shared element "hero" for the transition.
            startActivity(BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast)item), ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), ((ImageCardView) itemViewHolder.view).getMainImageView(), "hero").toBundle());
        }
    }

    public void updateBackgroundImage(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof BackgroundImage) {
            // If the item has no image for the requested size 320, the current background and any
            // pending update stay as they are.
            Image image = ((BackgroundImage) item).getImage(320);
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    private class BackgroundUpdateTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the load is posted to the handler's
            // thread. backgroundUrl is read only then, so the latest selection wins.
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

    private void loadBackgroundImage(String url) {
        // A timer task can still fire after onDestroy has cleared backgroundHelper or after the
        // fragment is detached; this return covers both.
        if (backgroundHelper == null || getActivity() == null) {
            return;
        }

        // The image is scaled to the screen size with a center crop, and onlyScaleDown leaves
        // smaller images unenlarged. It is then blurred with radius 5 and tinted with the
        // translucent background color before BackgroundImageTarget hands it to the manager.
        Picasso
                .with(app)
                .load(url)
                .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .centerCrop()
                .onlyScaleDown()
                .transform(new BlurTransformation(app, 5))
                .transform(new ColorFilterTransformation(ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                .into(new BackgroundImageTarget(backgroundHelper));

        // The timer's single task has run, so cancelling it ends the timer thread; the next
        // selection creates a new timer.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
    }

    // Delays the background change so quick moves through the results don't reload it each time
    private void scheduleBackgroundUpdate() {
        // Each selection cancels the pending task and starts a new 400 ms wait. For example, three
        // selections each under 400 ms apart load only the third image, 400 ms after it.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        backgroundTimer = new Timer();
        backgroundTimer.schedule(new BackgroundUpdateTask(), 400);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rowsAdapter != null) {
            // On return to this screen every row's items are rebound so the cards redraw. The
            // casts hold for the rows ResultsCallback adds, which are all ListRows backed by
            // ArrayObjectAdapter.
            for (int i = 0; i < rowsAdapter.size(); i++) {
                ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter)((ListRow)rowsAdapter.get(i)).getAdapter();
                if (rowAdapter != null) {
                    rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
                }
            }
        }
        // Clears any speech callback that was set while the fragment was paused or not yet
        // resumed.
        setSpeechRecognitionCallback(null);
    }

    @Override
    public void onStop() {
        if (searchCall != null) {
            searchCall.cancel();
        }
        if (recordingsCall != null) {
            recordingsCall.cancel();
        }
        if (collectionCall != null) {
            collectionCall.cancel();
        }
        // The background manager is released when the screen stops; setupBackground runs only in
        // onCreate.
        backgroundHelper.release();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clearing the timer and backgroundHelper makes any task already posted to the handler
        // return early in loadBackgroundImage.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
        backgroundHelper = null;

        super.onDestroy();
    }
}
