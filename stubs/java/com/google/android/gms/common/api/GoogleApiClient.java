/*
 * Stand-in for Google Play services' GoogleApiClient, a sign-in service that is not rebuilt here:
 * a client built with enableAutoManage counts as connected while its activity lives.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<Api<?>, Object> apis;
    private final FragmentActivity managingActivity;

    private GoogleApiClient(Builder builder) {
        this.apis = builder.apis;
        this.managingActivity = builder.managingActivity;
    }

    public boolean isConnected() {
        return managingActivity != null && !managingActivity.isDestroyed();
    }

    /**
     * The options an API was added with, or null.
     */
    public Object getOptions(Api<?> api) {
        return apis.get(api);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private FragmentActivity managingActivity;

        public Builder(Context context) {
        }

        /**
         * The listener is dropped and never called; the real client calls it when a connection
         * fails without resolution.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.managingActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
