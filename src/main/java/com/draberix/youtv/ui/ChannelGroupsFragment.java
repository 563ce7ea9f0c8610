package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.widget.ah;
import android.support.v17.leanback.widget.ar;
import android.support.v17.leanback.widget.as;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.bu;
import android.support.v17.leanback.widget.d;
import android.support.v17.leanback.widget.h;

import com.draberix.youtv.App;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.Channel;
import com.draberix.youtv.models.ChannelGroup;
import com.draberix.youtv.models.ChannelGroupsResponse;
import com.draberix.youtv.presenters.ChannelCardPresenter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one row of channel cards per channel group. Clicking a channel opens date selection for
 * it.
 */
public class ChannelGroupsFragment extends BaseRowsFragment implements h,
        Callback<ChannelGroupsResponse> {

    private App app;
    private d groupsAdapter;
    private Call<ChannelGroupsResponse> groupsCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplicationContext();

        setupAdapter();
        loadChannelGroups();

        a(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onFailure ignores cancellation, so stopping the fragment shows no error.
        if (groupsCall != null)
            groupsCall.cancel();
    }

    private void setupAdapter() {
        groupsAdapter = new d(new as());
        a(groupsAdapter);
    }

    private void loadChannelGroups() {
        // Clears old rows and drops any call still in flight, so only one response fills the
        // adapter.
        groupsAdapter.a();

        if (groupsCall != null)
            groupsCall.cancel();

        groupsCall = app.getApiService().getChannelGroups();
        groupsCall.enqueue(this);
    }

    @Override
    public void onResponse(Call<ChannelGroupsResponse> call, Response<ChannelGroupsResponse> response) {
        if (response.isSuccessful()) {
            for (ChannelGroup group : response.body().getChannelGroups()) {
                // Each group becomes a row with its name as the header and its channels as cards.
                d rowAdapter = new d(new ChannelCardPresenter());
                rowAdapter.a(0, group.getChannels());

                groupsAdapter.b(new ar(new ah(group.getName()), rowAdapter));
            }
        } else {
            Toasts.showServerError(getActivity(), response);
        }

        b().g().b(b());
    }

    @Override
    public void onFailure(Call<ChannelGroupsResponse> call, Throwable t) {
        if (!call.isCanceled())
            Toasts.showNetworkError(getActivity());
    }

    @Override
    public void a(bl.a_2 itemViewHolder, Object item,
                              bu.b_2 rowViewHolder, Object row) {

        // Rows only ever hold a group's channels, so every item is a Channel.
        Channel channel = (Channel) item;
        Intent intent = ChooseDateActivity.createIntent(getActivity(), channel.getId(), channel.getName());
        startActivity(intent);
    }
}
