/*
 * Loads the channel groups from the API and shows each group as a row of channel cards under a
 * header; clicking a channel opens ChooseDateActivity with its id and name. The groupsCall field
 * ties the lifecycle together: onStop cancels it, onStart loads again if it was cancelled, and
 * onResponse clears it once answered. A response and a non-cancelled failure both call
 * notifyDataReady on the host.
 */
package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;

import com.draberix.youtv.App;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.Channel;
import com.draberix.youtv.models.ChannelGroup;
import com.draberix.youtv.models.ChannelGroupsResponse;
import com.draberix.youtv.presenters.ChannelCardPresenter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelGroupsFragment extends BaseRowsFragment implements BaseOnItemViewClickedListener,
        Callback<ChannelGroupsResponse> {

    private App app;
    private ArrayObjectAdapter groupsAdapter;
    private Call<ChannelGroupsResponse> groupsCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplicationContext();

        setupAdapter();
        loadChannelGroups();

        setOnItemViewClickedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads again when onStop cancelled the call before its answer arrived.
        if (groupsCall != null && groupsCall.isCanceled())
            loadChannelGroups();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (groupsCall != null)
            groupsCall.cancel();
    }

    private void setupAdapter() {
        groupsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(groupsAdapter);
    }

    private void loadChannelGroups() {
        // Clearing first keeps a reload from adding a second copy of every row.
        groupsAdapter.clear();

        // Only one request is in flight at a time; an older one is cancelled, and its onFailure
        // stays silent.
        if (groupsCall != null)
            groupsCall.cancel();

        groupsCall = app.getApiService().getChannelGroups();
        groupsCall.enqueue(this);
    }

    @Override
    public void onResponse(Call<ChannelGroupsResponse> call, Response<ChannelGroupsResponse> response) {
        // Answered: nothing is left for onStop to cancel or for onStart to load again.
        groupsCall = null;

        if (response.isSuccessful()) {
            for (ChannelGroup group : response.body().getChannelGroups()) {
                // Each group gets its own row adapter of channels under a header with the group's
                // name; rows are added in response order.
                ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(new ChannelCardPresenter());
                rowAdapter.addAll(0, group.getChannels());

                groupsAdapter.add(new ListRow(new HeaderItem(group.getName()), rowAdapter));
            }
        } else {
            Toasts.showServerError(getActivity(), response);
        }

        // The host is notified even after a server error, once the error toast is shown.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
    }

    @Override
    public void onFailure(Call<ChannelGroupsResponse> call, Throwable t) {
        if (!call.isCanceled()) {
            Toasts.showNetworkError(getActivity());

            // The host page is ready too when the load failed, only not when onStop cancelled it.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Object row) {

        // Rows are filled only from group.getChannels(), so each clicked item is cast to Channel.
        Channel channel = (Channel) item;
        Intent intent = ChooseDateActivity.createIntent(getActivity(), channel.getId(), channel.getName());
        startActivity(intent);
    }
}
