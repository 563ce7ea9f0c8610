package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Build;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.draberix.youtv.R;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.ChannelPreferences;
import com.draberix.youtv.models.MenuItem;

/**
 * Adds menu items that put a collection on the Android TV home screen as a channel, or take it
 * off. These items appear only on API 26 (O) and above.
 */
public class CollectionFragment2 extends CollectionFragment {
    /**
     * Request code matched in onActivityResult.
     */
    private static final int REQUEST_CHANNEL_BROWSABLE = 1;
    /**
     * Menu ids compared with MenuItem.getId() in handleItemClick.
     */
    private static final int MENU_RECORD_TO_CHANNELS = 4;
    private static final int MENU_REMOVE_CHANNELS = 8;

    private ChannelManager channelManager;
    private MenuItem addToChannelItem;
    private MenuItem removeFromChannelItem;

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        handleItemClick(itemViewHolder, item, rowViewHolder, (Row) row);
    }

    @Override
    protected void setupExtraRows() {
        // Below O, channelManager stays null. Every other use of it is behind an O check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        channelManager = new ChannelManager(getActivity().getApplicationContext());
        // Only assistant and compilation collections get a channel item: "remove" if the channel
        // is already browsable, "add" otherwise.
        if (type.equals("assistant") || type.equals("compilation")) {
            if (channelManager.isCollectionBrowsable(collectionId)) {
                setupBackground();
            } else {
                loadCollection();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CHANNEL_BROWSABLE == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getContext(), getResources().getString(R.string.channel_added),
                        Toast.LENGTH_LONG).show();
            }
            // The "remove" item is added whatever the user answered.
            setupBackground();
        }
    }

    @Override
    public void handleItemClick(Presenter.ViewHolder itemViewHolder, Object item,
                             RowPresenter.ViewHolder rowViewHolder, Row row) {
        super.handleItemClick(itemViewHolder, item, rowViewHolder, row);
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem)item;
            if (menuItem.getId() == MENU_RECORD_TO_CHANNELS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A channel is created once per collection. After that, the stored channel id is
                // reused.
                if (!channelManager.hasChannelForCollection(collectionId)) {
                    channelManager.addCollectionChannel(collectionId, collectionTitle,
                            new ChannelManager.OnChannelAddedListener() {
                                @Override
                                public void onChannelAdded(long channelId) {
                                    CollectionFragment2.this.onChannelAdded(channelId);
                                }
                            });
                } else {
                    onChannelAdded(
                            ChannelPreferences.getChannelIdForCollection(
                            getActivity().getApplicationContext(), collectionId));
                }
            } else if (menuItem.getId() == MENU_REMOVE_CHANNELS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Removing the channel swaps the "remove" item back for "add".
                channelManager.removeChannel(collectionId);
                rowsAdapter.remove(removeFromChannelItem);
                loadCollection();
                Toast.makeText(getContext(), getResources().getString(R.string.channel_removed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void performDelete() {
        super.performDelete();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deleting the collection also drops its home-screen channel.
            channelManager.removeChannel(collectionId);
        }
    }

    private void loadCollection() {
        addToChannelItem = new MenuItem(MENU_RECORD_TO_CHANNELS,
                getString(R.string.add_to_channel),
                ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_add_white_24dp));
        rowsAdapter.add(addToChannelItem);
    }

    private void setupBackground() {
        removeFromChannelItem = new MenuItem(MENU_REMOVE_CHANNELS,
                getString(R.string.remove_from_channels),
                ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_delete_white_24dp));
        rowsAdapter.add(removeFromChannelItem);
    }

    private void requestChannelBrowsable(long channelId) {
        Intent intent = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE);
        intent.putExtra(TvContract.EXTRA_CHANNEL_ID, channelId);
        try {
            // On a device with no handler for this request, the failure is only logged and no
            // result arrives.
            startActivityForResult(intent, REQUEST_CHANNEL_BROWSABLE);
        } catch (ActivityNotFoundException e) {
            Log.w("CollectionFragment", e);
        }
    }

    private void onChannelAdded(long channelId) {
        requestChannelBrowsable(channelId);
        // The "add" item goes away at once, before the user answers the system prompt.
        rowsAdapter.remove(addToChannelItem);
    }
}
