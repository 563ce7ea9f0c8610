/*
 * Shows one recording collection as a browse screen with a recorded row, a queued row and, when it
 * has items, a menu row. The collection's id, title, type and type id come from the launching
 * intent; the type decides whether settings and delete entries appear, and on Android O and later
 * a channel add or remove entry can be added as well. onCreate prepares an entrance transition
 * that is started once onResume's recordings request finishes, successfully or not, and
 * RecordingsChangeEvent on the bus reloads the rows while resumed. Menu clicks are dispatched by
 * id, and deletion goes through a confirmation dialog and an asynchronous server call that
 * finishes the activity on success. Selecting an item with an image schedules a debounced
 * background load through a Timer and the fragment's handler.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.api.RecordingCompilationService;
import com.draberix.youtv.api.RecordingService;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.ChannelPreferences;
import com.draberix.youtv.download.RecordingsChangeEvent;
import com.draberix.youtv.models.BackgroundImage;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.MenuItem;
import com.draberix.youtv.models.Recording;
import com.draberix.youtv.presenters.BroadcastCardPresenter;
import com.draberix.youtv.presenters.MenuItemPresenter;
import com.draberix.youtv.presenters.TextPresenter;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.draberix.youtv.helpers.ObjectListAdapter;
import com.draberix.youtv.helpers.Toasts;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectionFragment extends BrowseFragment
        implements OnItemViewClickedListener, OnItemViewSelectedListener, Callback<Recording.Collection> {
    /**
     * Timer tasks post background loads through this handler so they run on the thread that
     * created the fragment.
     */
    private final Handler handler = new Handler();
    private BackgroundManager backgroundManager;
    /**
     * Holds the menu items; it is only shown as a row if it is non-empty after setup.
     */
    protected ArrayObjectAdapter rowsAdapter;
    /**
     * The adapter actually set on the fragment, in the order recorded row, queued row, then menu
     * row.
     */
    private ArrayObjectAdapter rowsAdapter2;
    private ObjectListAdapter recordedAdapter;
    private ObjectListAdapter queuedAdapter;
    private Call<Recording.Collection> recordingsCall;
    private String backgroundUrl;
    private DisplayMetrics metrics;
    private Timer timer;
    private App app;
    /**
     * -1 when the intent carries no collection id.
     */
    protected int collectionId;
    /**
     * The id sent to the settings screen and to both delete calls, as opposed to collectionId,
     * which loads recordings and keys the channel.
     */
    private int typeId;
    protected String collectionTitle;
    /**
     * Must be present in the intent, since onCreate calls equals on it.
     */
    protected String type;

    /**
     * Request code matched in onActivityResult to recognise the answer to the browsable request.
     */
    private static final int REQUEST_CHANNEL_BROWSABLE = 1;
    /**
     * The settings and delete items use the literal ids 1 and 2, so these two channel ids must not
     * clash with them.
     */
    private static final int MENU_RECORD_TO_CHANNELS = 4;
    private static final int MENU_REMOVE_CHANNELS = 8;

    /**
     * Only created on Android O and later, so every use is behind the same version check.
     */
    private ChannelManager channelManager;
    private MenuItem addToChannelItem;
    private MenuItem removeFromChannelItem;

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        handleItemClick(itemViewHolder, item, rowViewHolder, row);
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        updateBackground(itemViewHolder, item, rowViewHolder, row);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App)getActivity().getApplication();
        collectionId = getActivity().getIntent().getIntExtra("CollectionId", -1);
        collectionTitle = getActivity().getIntent().getStringExtra("CollectionTitle");
        type = getActivity().getIntent().getStringExtra("Type");
        typeId = getActivity().getIntent().getIntExtra("TypeId", -1);

        rowsAdapter2 = new ArrayObjectAdapter(new ListRowPresenter());

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(Broadcast.class, new BroadcastCardPresenter(getActivity()));
        presenterSelector.addClassPresenter(String.class, new TextPresenter());

        recordedAdapter = new ObjectListAdapter(presenterSelector);
        recordedAdapter.setHasStableIds(true);
        rowsAdapter2.add(
                new ListRow(new HeaderItem(getString(R.string.collections_recorded_recordings)),
                        recordedAdapter));

        queuedAdapter = new ObjectListAdapter(presenterSelector);
        queuedAdapter.setHasStableIds(true);
        rowsAdapter2.add(
                new ListRow(new HeaderItem(getString(R.string.collections_queued_recordings)),
                        queuedAdapter));

        rowsAdapter = new ArrayObjectAdapter(new MenuItemPresenter());

        // The settings entry is offered only for assistants, while delete is offered for both
        // assistants and compilations.
        if (type.equals("assistant")) {
            rowsAdapter.add(new MenuItem(
                    1,
                    getString(R.string.collections_settings),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_24dp)));
        }

        if (type.equals("assistant") || type.equals("compilation")) {
            rowsAdapter.add(new MenuItem(
                    2,
                    getString(R.string.collections_delete),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_delete_white_24dp)));
        }

        // setupExtraRows runs before the size check, so any menu items it adds make the menu
        // row appear.
        setupExtraRows();

        if (rowsAdapter.size() > 0) {
            // The menu row has no header and is added last, below the two recording rows.
            rowsAdapter2.add(new ListRow(rowsAdapter));
        }

        setupBackground();

        setTitle(collectionTitle);
        setHeadersState(HEADERS_DISABLED);
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);

        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.accent));

        // The search button searches within this collection only, passing its id and title.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(SearchActivity.createIntentForCollection(getActivity(), collectionId, collectionTitle));
            }
        });

        setAdapter(rowsAdapter2);
        // The rows stay hidden until startEntranceTransition is called from onResponse or
        // onFailure.
        prepareEntranceTransition();
    }

    protected void setupExtraRows() {
        // Before Android O no channel manager is created and no channel entries are added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        channelManager = new ChannelManager(getActivity().getApplicationContext());
        if (type.equals("assistant") || type.equals("compilation")) {
            // A channel that is already browsable gets the remove entry, any other state gets the
            // add entry.
            if (channelManager.isCollectionBrowsable(collectionId)) {
                showRemoveFromChannelItem();
            } else {
                showAddToChannelItem();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The remove entry is shown whatever the result code, and the confirmation toast only on
        // RESULT_OK.
        if (REQUEST_CHANNEL_BROWSABLE == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getContext(), getResources().getString(R.string.channel_added),
                        Toast.LENGTH_LONG).show();
            }
            showRemoveFromChannelItem();
        }
    }

    private void showAddToChannelItem() {
        // A new item is created on each call and its reference is kept so the later remove call
        // can find this exact object.
        addToChannelItem = new MenuItem(MENU_RECORD_TO_CHANNELS,
                getString(R.string.add_to_channel),
                ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_add_white_24dp));
        rowsAdapter.add(addToChannelItem);
    }

    private void showRemoveFromChannelItem() {
        removeFromChannelItem = new MenuItem(MENU_REMOVE_CHANNELS,
                getString(R.string.remove_from_channels),
                ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_delete_white_24dp));
        rowsAdapter.add(removeFromChannelItem);
    }

    private void requestChannelBrowsable(long channelId) {
        // Asks the system to make the given channel browsable, with the answer delivered to
        // onActivityResult.
        Intent intent = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE);
        intent.putExtra(TvContract.EXTRA_CHANNEL_ID, channelId);
        try {
            startActivityForResult(intent, REQUEST_CHANNEL_BROWSABLE);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the request, only a warning is logged and onActivityResult is
            // not called.
            Log.w("CollectionFragment", e);
        }
    }

    private void onChannelAdded(long channelId) {
        // The add entry is removed right away, and the remove entry is added when the browsable
        // request answers.
        requestChannelBrowsable(channelId);
        rowsAdapter.remove(addToChannelItem);
    }

    private void loadCollection() {
        if (recordingsCall != null) {
            // Cancelling the previous request means only the newest answer fills the rows, and the
            // cancelled one's onFailure stays silent.
            recordingsCall.cancel();
        }
        recordingsCall = app.getRetrofit().create(RecordingService.class)
                .getRecordingsInCollection(collectionId);
        recordingsCall.enqueue(this);
    }

    private void setupBackground() {
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        backgroundManager = BackgroundManager.getInstance(getActivity());

        // The manager is attached to the window only once and gets its base color at that time;
        // onStop releases it.
        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(getResources().getColor(R.color.background));
        }
    }

    private void loadBackground(String url) {
        // backgroundManager is nulled in onDestroy, so a timer-posted load arriving after that
        // does nothing.
        if (backgroundManager != null && getActivity() != null) {
            Picasso
                    .with(app)
                    .load(url)
                    .resize(metrics.widthPixels, metrics.heightPixels)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new BlurTransformation(app, 5))
                    .transform(new ColorFilterTransformation(
                            ContextCompat.getColor(getActivity(), R.color.background_translucent)))
                    .into(new BackgroundImageTarget(backgroundManager));

            if (timer != null) {
                // The timer's single task has already run here, so cancelling ends the Timer's
                // thread.
                timer.cancel();
            }
        }
    }

    private void scheduleBackgroundUpdate() {
        // Each selection replaces the pending load, so rapid scrolling loads only the last item
        // selected within 300 ms.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new BackgroundTimerTask(), 300);
    }

    public void updateBackground(
            Presenter.ViewHolder itemViewHolder, Object item,
            RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof BackgroundImage) {
            Image image = ((BackgroundImage)item).getImage(320);

            // Items whose image lookup returns null keep the current background.
            if (image != null) {
                backgroundUrl = image.getUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    /**
     * The settings screen receives typeId, not collectionId. Menu ids other than 1, 2, 4 and 8 are
     * ignored.
     */
    public void handleItemClick(
            Presenter.ViewHolder itemViewHolder, Object item,
            RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Broadcast) {
            // The card image is the shared element named "hero" for the transition into the
            // details screen.
            ImageView imageView = ((ImageCardView)itemViewHolder.view).getMainImageView();
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    imageView,
                    "hero").toBundle();

            startActivity(BroadcastDetailsActivity.newIntent(getActivity(), (Broadcast)item), bundle);
        } else if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem)item;

            if (menuItem.getId() == 1) {
                startActivity(AssistantSettingsActivity.newIntent(getActivity(), typeId));
            }
            else if (menuItem.getId() == 2) {
                showDeleteConfirmation();
            }
        }
        // This second, independent check handles the channel entries, and its version checks keep
        // channelManager from being used before Android O.
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem)item;
            if (menuItem.getId() == MENU_RECORD_TO_CHANNELS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An existing channel for the collection is reused through its stored id, while a
                // new one is created and reported back asynchronously through the listener.
                if (!channelManager.hasChannelForCollection(collectionId)) {
                    channelManager.addCollectionChannel(collectionId, collectionTitle,
                            new ChannelManager.OnChannelAddedListener() {
                                @Override
                                public void onChannelAdded(long channelId) {
                                    CollectionFragment.this.onChannelAdded(channelId);
                                }
                            });
                } else {
                    onChannelAdded(
                            ChannelPreferences.getChannelIdForCollection(
                            getActivity().getApplicationContext(), collectionId));
                }
            } else if (menuItem.getId() == MENU_REMOVE_CHANNELS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is removed and the remove entry is swapped for a fresh add entry.
                channelManager.removeChannel(collectionId);
                rowsAdapter.remove(removeFromChannelItem);
                showAddToChannelItem();
                Toast.makeText(getContext(), getResources().getString(R.string.channel_removed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResponse(Call<Recording.Collection> call, Response<Recording.Collection> response) {
        // Both rows are cleared first, so after an error status they stay empty rather than
        // showing old items.
        recordedAdapter.removeAll();
        queuedAdapter.removeAll();

        if (response.isSuccessful()) {
            recordedAdapter.replaceAll(response.body().getRecorded());
            queuedAdapter.replaceAll(response.body().getQueued());

            // Empty lists get a single placeholder string so each row stays visible.
            if (recordedAdapter.size() == 0) {
                recordedAdapter.add(getString(R.string.collections_recordings_empty));
            }

            if (queuedAdapter.size() == 0) {
                queuedAdapter.add(getString(R.string.collections_recordings_empty));
            }
        }
        else {
            Toasts.showServerError(getActivity(), response);
        }

        // Runs for both success and error status so the prepared transition always completes.
        startEntranceTransition();
    }

    @Override
    public void onFailure(Call<Recording.Collection> call, Throwable t) {
        if (!call.isCanceled()) {
            Toasts.showNetworkError(getActivity());
            // As after an error status, the rows and the menu are shown, so the menu stays usable.
            startEntranceTransition();
        }
    }

    private void showDeleteConfirmation() {
        // Cancel has no listener and only dismisses; OK starts the deletion.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.collections_delete_confirmation_title)
                .setMessage(R.string.collections_delete_confirmation_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        performDelete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    protected void performDelete() {
        // Types other than assistant and compilation start no server call.
        if (type.equals("assistant")) {
            deleteAssistant();
        }
        else if (type.equals("compilation")) {
            deleteCompilation();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is removed at once, without waiting for the server's answer to the
            // delete call.
            channelManager.removeChannel(collectionId);
        }
    }

    private void deleteAssistant() {
        RecordingAssistantService service = app.getRetrofit().create(RecordingAssistantService.class);

        Call<Void> call = service.deleteRecordingAssistant(typeId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // A successful delete also drops the assistant from the local cache before the
                    // screen closes.
                    RecordingAssistantCache
                            .getInstance(app)
                            .removeAssistantById(typeId);
                    // The screen may have been left before the answer came.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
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

    private void deleteCompilation() {
        RecordingCompilationService service = app.getRetrofit().create(RecordingCompilationService.class);

        Call<Void> call = service.deleteRecordingCompilation(typeId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Unlike the assistant path, no local cache is updated before finishing.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    Toasts.showServerError(app, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A cancelled call produces no network error toast.
                if (!call.isCanceled()) {
                    Toasts.showNetworkError(app);
                }
            }
        });
    }

    /**
     * Any RecordingsChangeEvent posted on the bus triggers a reload of the collection.
     */
    @Subscribe
    public void onRecordingsChangeEvent(RecordingsChangeEvent download) {
        loadCollection();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering on resume pairs with unregistering in onPause, so change events reload the
        // rows only while the screen is visible.
        app.getBus().register(this);
        // The compact cache is refreshed only if it has expired, and then the collection is
        // loaded.
        CompactRecordingCache.getInstance(app).refreshIfExpired();
        loadCollection();
    }

    @Override
    public void onPause() {
        super.onPause();

        app.getBus().unregister(this);
    }

    @Override
    public void onStop() {
        // The background manager is released before super.onStop, matching the attach done in
        // setupBackground.
        backgroundManager.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Nulling the manager makes any load posted after destruction skip its work.
        backgroundManager = null;

        if (recordingsCall != null) {
            // The call is cancelled so its onFailure sees isCanceled and shows nothing.
            recordingsCall.cancel();
        }
    }

    private class BackgroundTimerTask extends TimerTask {
        @Override
        public void run() {
            // The task runs on the Timer thread, so the load is posted back through the handler
            // and reads the URL at that moment.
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
