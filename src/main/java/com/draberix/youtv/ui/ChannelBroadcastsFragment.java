/*
 * Shows one channel's broadcasts for a single day as rows of cards on a TV browse screen, with a
 * recording-assistant toggle as the top row. onCreate reads the channel and day from the activity
 * intent, shows a placeholder row and enqueues the broadcasts request with this fragment as its
 * callback. onResponse then swaps in a new row adapter holding the assistant row and one row per
 * time range that has broadcasts. Selecting a card with an image sets a blurred, tinted window
 * background after a short delay, and clicking a broadcast opens its details. While resumed, the
 * fragment listens on the app's event bus so assistant and recording changes redraw the affected
 * items.
 */
package com.draberix.youtv.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.util.DisplayMetrics;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.download.AssistantsChangeEvent;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.ObjectListAdapter;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.MenuItem;
import com.draberix.youtv.models.RecordingAssistant;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.LabelPresenter;
import com.draberix.youtv.presenters.MenuItemPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener, selection listener and Retrofit callback for the broadcasts
 * request, so all three kinds of events arrive in the methods below.
 */
public class ChannelBroadcastsFragment extends BrowseFragment implements OnItemViewClickedListener, OnItemViewSelectedListener, Callback<BroadcastsResponse> {
    private App app;
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Day being shown: the intent's Date extra, or the current moment when that extra is absent.
     */
    private Calendar date;
    /**
     * Holds -1 when the intent has no ChannelId extra.
     */
    private int channelId;
    private String channelName;
    private LinkedHashMap<String, List<Integer>> timeRanges = new LinkedHashMap<>(); // stores broadcast time limits
    private Call<BroadcastsResponse> broadcastsCall;
    /**
     * Adapters of the broadcast rows on screen, kept so recording changes can redraw their cards;
     * cleared and refilled on each response.
     */
    private ArrayList<ObjectListAdapter> rowAdapters = new ArrayList<>();
    private android.support.v17.leanback.app.BackgroundManager backgroundManager;
    private DisplayMetrics metrics;
    /**
     * Pending delayed background load; each new selection cancels the previous timer, so only a
     * selection held for 300 ms loads its image.
     */
    private Timer backgroundTimer;
    private String backgroundUrl; // current background image url
    /**
     * Created with the fragment, so it posts to the thread that constructs the fragment; timer
     * callbacks use it to get back onto that thread before touching the background.
     */
    private final Handler handler = new Handler();
    private RecordingAssistantCache assistantCache;
    private ArrayObjectAdapter assistantAdapter; // recording assistants adapter

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        handleItemClick(itemViewHolder, item, rowViewHolder, row);
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        updateBackground(itemViewHolder, item, rowViewHolder, row);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be App.
        app = (App) getActivity().getApplication();
        assistantCache = RecordingAssistantCache.getInstance(app);
        channelId = getActivity().getIntent().getIntExtra("ChannelId", -1);
        channelName = getActivity().getIntent().getStringExtra("ChannelName");
        // When present, the Date extra must hold a Calendar.
        date = (Calendar) getActivity().getIntent().getSerializableExtra("Date");

        if (date == null)
        {
            date = Calendar.getInstance();
        }

        // This first adapter only carries the placeholder row; onResponse replaces it with a fresh
        // one.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        assistantAdapter = new ArrayObjectAdapter(new MenuItemPresenter());

        // Holds back the entrance animation until startEntranceTransition runs after the
        // broadcasts have arrived.
        prepareEntranceTransition();
        setupWindow();

        // The title shows the day as two-digit day, month and year separated by dots, followed by
        // the channel name.
        String title = new SimpleDateFormat("dd.MM.yy", Locale.GERMAN).format(date.getTime());
        setTitle(title + " - " + channelName);
        setHeadersState(HEADERS_DISABLED);
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);

        setAdapter(rowsAdapter);

        enableMainFragmentScaling(false);

        // set up loading items
        ArrayObjectAdapter loadingItems = new ArrayObjectAdapter(new LabelPresenter());
        // Four identical label cards fill the placeholder row while the request runs.
        loadingItems.add("Loading…");
        loadingItems.add("Loading…");
        loadingItems.add("Loading…");
        loadingItems.add("Loading…");

        rowsAdapter.add(new ListRow(loadingItems));

        // evening
        timeRanges.put(getString(R.string.evening_program), Arrays.asList(20, 23));

        // afternoon
        timeRanges.put(getString(R.string.afternoon), Arrays.asList(12, 19));

        // morning
        timeRanges.put(getString(R.string.morning), Arrays.asList(0, 11));

        // The request sends the day as four-digit year, month and day joined by hyphens; the US
        // locale keeps the digits independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        broadcastsCall = app.getApi().getChannelBroadcasts(channelId, format.format(date.getTime()));
        // Asynchronous: the result comes back to onResponse or onFailure on this fragment, and
        // onDestroy cancels the call if it is still pending.
        broadcastsCall.enqueue(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getRowsFragment().setExpand(true);
    }

    /**
     * Reads the screen size used to scale background images, and attaches the activity's
     * background manager with the base color only if it is not attached yet.
     */
    private void setupWindow() {
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        backgroundManager = android.support.v17.leanback.app.BackgroundManager.getInstance(getActivity());

        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(getResources().getColor(R.color.background));
        }
    }

    /**
     * Loads the image at the URL scaled down to at most the screen size, cropped to fill it,
     * blurred and tinted with the translucent background color, and hands it to a target bound to
     * the background manager. Returns early once onDestroy has cleared the manager or the fragment
     * has no activity, which covers a load posted after the screen closed.
     */
    private void loadBackground(String url) {
        if (backgroundManager == null || getActivity() == null) {
            return;
        }

        Picasso.with(app).load(url)
                .resize(metrics.widthPixels, metrics.heightPixels)
                .centerCrop()
                .onlyScaleDown()
                .transform(new jp.wasabeef.picasso.transformations.BlurTransformation(app, 5))
                .transform(new jp.wasabeef.picasso.transformations.ColorFilterTransformation(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                .into(new BackgroundImageTarget(backgroundManager));

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
    }

    /**
     * Restarts the 300 ms delay on every call, so scrolling quickly across cards only loads the
     * background of the card where the selection stops.
     */
    private void scheduleBackgroundUpdate() {
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        backgroundTimer = new Timer();
        backgroundTimer.schedule(new BackgroundUpdateTask(), 300);
    }

    /**
     * Only items implementing BackgroundImage that return an image change the background; any
     * other selection leaves the current one in place.
     */
    public void updateBackground(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage) item).getImage(320);

            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    /**
     * Builds a new row adapter instead of editing the placeholder one. Row 0 is always the
     * assistant row, followed by one row per time range that has broadcasts; on an unsuccessful
     * response only the assistant row is shown, next to the server error toast.
     */
    @Override
    public void onResponse(retrofit2.Call<BroadcastsResponse> call, Response<BroadcastsResponse> response) {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        rowsAdapter.add(new ListRow(assistantAdapter));

        // Drops the adapters of earlier rows so refreshRecordings only touches rows that are on
        // screen.
        rowAdapters.clear();

        if (response.isSuccessful()) {
            // get all broadcasts from that day
            for (Map.Entry<String, List<Integer>> entry : timeRanges.entrySet()) {
                String title = entry.getKey();
                List<Integer> timeLimit = entry.getValue();

                List<Broadcast> broadcasts = new ArrayList<>();
                for (Broadcast broadcast : response.body().getBroadcasts()) {
                    // Start times are read in the Europe/Rome zone, so the day and hour checks
                    // follow that zone's clock rather than the device's.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                    c.setTime(broadcast.getStartsAt());

                    // Broadcasts whose start falls on another day of the month are left out of
                    // every row.
                    if (c.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                        // Both hour limits are inclusive, and the ranges 0 to 11, 12 to 19 and 20
                        // to 23 cover each hour once, so every kept broadcast lands in exactly one
                        // row. A start at 19:45 gives hour 19 and goes to the afternoon row.
                        if (timeLimit.get(0) <= c.get(Calendar.HOUR_OF_DAY) && timeLimit.get(1) >= c.get(Calendar.HOUR_OF_DAY)) {
                            broadcasts.add(broadcast);
                        }
                    }
                }

                // Ranges without broadcasts get no row, so the screen holds between one and four
                // rows.
                if (!broadcasts.isEmpty()) {
                    ObjectListAdapter listAdapter = new ObjectListAdapter(new BroadcastCardPresenter(getActivity(), true));
                    listAdapter.setHasStableIds(true);
                    listAdapter.insertAll(0, broadcasts);
                    rowAdapters.add(listAdapter);
                    rowsAdapter.add(new ListRow(new HeaderItem(title), listAdapter));
                }
            }

        } else {
            Toasts.showServerError(app, response);
        }

        // Fills the assistant row, which was added to the new adapter while still empty.
        refreshAssistantItem();
        setAdapter(rowsAdapter); // change the adapter for the new content
        // Position 1 is the first broadcast row, because position 0 holds the assistant row.
        setSelectedPosition(1, false);
        startEntranceTransition();
    }

    @Override
    public void onFailure(Call<BroadcastsResponse> call, Throwable t) {
        // Cancellations from onDestroy stay silent. Other failures show the network message, and
        // the loading row stays.
        if (!call.isCanceled()) {
            Toasts.showNetworkError(app);
            t.printStackTrace();
        }
    }

    /**
     * A broadcast opens its details with a shared-element transition on the card's main image
     * under the name hero, which requires the card view to be an ImageCardView. A MenuItem here
     * can only be the assistant item, since the assistant row is the only row of menu items.
     */
    public void handleItemClick(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Broadcast) {
            startActivity(BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast) item),
                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), ((ImageCardView) itemViewHolder.view).getMainImageView(), "hero").toBundle());
        } else if (item instanceof MenuItem) {
            // handle onclick on the assistant item
            onAssistantClicked();
        }
    }

    /**
     * Rebuilds the single item of the assistant row from the cache: a start label with the restore
     * icon when the channel has no assistant, otherwise a stop label with the done icon. Runs
     * after each broadcasts response and on each AssistantsChangeEvent.
     */
    private void refreshAssistantItem() {
        // clear the assistant adapter so the item is not added twice
        assistantAdapter.clear();

        // Assistants are looked up by the type channel and the channel id as text.
        RecordingAssistant assistant = assistantCache.findAssistant("channel", String.valueOf(channelId));

        if (assistant == null) {
            assistantAdapter.add(new MenuItem(
                    1,
                    String.format(getString(R.string.assistant_channel_start), channelName),
                    android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_restore_white)
            ));
        } else {
            assistantAdapter.add(new MenuItem(
                    1,
                    String.format(getString(R.string.assistant_channel_stop), channelName),
                    android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_done_white)
            ));
        }
    }

    private void onAssistantClicked() {
        // Assistants belong to an account: logged out, the click asks for log-in instead.
        if (!app.isLoggedIn()) {
            startActivity(LoginActivity.intentFor(app));
            return;
        }

        RecordingAssistant assistant = assistantCache.findAssistant("channel", String.valueOf(channelId));

        if (assistant != null) {
            // assistant is already created, so destroy it
            deleteAssistant(assistant);
        } else {
            createAssistant();
        }
    }

    /**
     * On success the new assistant goes into the cache; this callback does not redraw the item
     * itself, that happens when refreshAssistantItem runs on an AssistantsChangeEvent. Canceled
     * calls stay silent, other failures show a network toast.
     */
    private void createAssistant() {
        app.getRetrofit().create(RecordingAssistantService.class).createRecordingAssistantByChannel(String.valueOf(channelId)).enqueue(new Callback<RecordingAssistant.Root>() {
            @Override
            public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
                if (response.isSuccessful()) {
                    assistantCache.addAssistant(response.body().getAssistant());

                    // A screen left before the answer has no activity to show the dialog in.
                    if (response.body().getMessage() != null && getActivity() != null) {
                        // display the message
                        new AlertDialog.Builder(getActivity())
                                .setMessage(response.body().getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                    }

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

    /**
     * Removes the assistant from the cache only after the server confirms the deletion, so a
     * failed request leaves the cache and the stop label unchanged.
     */
    private void deleteAssistant(final RecordingAssistant assistant) {
        app.getRetrofit().create(RecordingAssistantService.class).deleteRecordingAssistant(assistant.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    assistantCache.removeAssistant(assistant);
                } else {
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(app);
                }
            }
        });
    }

    /**
     * Delivered through the event bus, which only calls this while the fragment is registered,
     * between onResume and onPause.
     */
    @Subscribe
    public void onAssistantsChange(AssistantsChangeEvent event) {
        refreshAssistantItem();
    }

    @Subscribe
    public void onRecordingsChange(RecordingsChangeEvent event) {
        refreshRecordings();
    }

    /**
     * Asks each broadcast row adapter to redraw its items without reloading the broadcasts.
     */
    private void refreshRecordings() {
        for (ObjectListAdapter row : rowAdapters) {
            row.notifyDataChanged();
        }
    }

    /**
     * Redrawing on resume picks up recording changes made while paused, since no bus events arrive
     * then.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.getBus().register(this);
        refreshRecordings();
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getBus().unregister(this);
    }

    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Stops any pending background load and clears the manager so a load already posted returns
     * early, then cancels the broadcasts request if one was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }

        backgroundManager = null;

        if (broadcastsCall != null) {
            broadcastsCall.cancel();
        }
    }

    /**
     * Runs on the timer's own thread, so it only posts the load to the handler; the URL is read
     * when the post runs, which picks up the latest selection.
     */
    private class BackgroundUpdateTask extends TimerTask {

        @Override
        public void run() {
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
