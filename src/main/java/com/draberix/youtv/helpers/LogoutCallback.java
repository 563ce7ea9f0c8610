/*
 * Retrofit callback that acts only on trouble: an answer outside the success range or a transport
 * failure is logged with the request's URL, and a success does nothing.
 */
package com.draberix.youtv.helpers;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for calls whose answer nothing waits for, such as the log-out: it only logs a failure.
 */
public class LogoutCallback implements Callback<Void> {
    private static final String TAG = "LogoutCallback";

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // isSuccessful covers codes 200 to 299, so a 401, for example, logs the URL together with
        // 401.
        if (!response.isSuccessful()) {
            Log.w(TAG, call.request().url() + " answered " + response.code());
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        Log.w(TAG, call.request().url() + " failed", t);
    }
}
