/*
 * Supplies the channel cleanup that SettingsFragment runs after logout: it looks up each
 * non-default channel's stored collection and removes the channel for those of COLLECTION type.
 */
package com.draberix.youtv.ui;

import android.content.Context;
import android.os.Build;

import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.ChannelPreferences;
import com.draberix.youtv.channels.ChannelQueries;
import com.draberix.youtv.models.CollectionId;

public class ChannelSettingsFragment extends SettingsFragment {
    @Override
    protected void syncChannels() {
        // Below API 26 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Context context = getActivity().getApplicationContext();
            final Long[] channels = ChannelQueries.getChannelIdsExcludingDefault(context);

            for (final Long channelId : channels) {
                final CollectionId collectionId = ChannelPreferences.getCollectionForChannel(context, channelId);
                // Channels mapped to other collection types are kept, and removal is keyed by the
                // collection id rather than the channel id.
                if (collectionId.getType() == CollectionId.Type.COLLECTION) {
                    new ChannelManager(context).removeChannel(collectionId.getCollectionId());
                }
            }
        }
    }
}
