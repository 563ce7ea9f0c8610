/*
 * Adds Google sign-in to the shared login screen from BaseLoginActivity. The Google button starts
 * the Play Services sign-in intent, and the returned id token goes to the server's loginWithGoogle
 * call together with the device identifier. This activity is that call's callback: it passes
 * results to the base class, then resets the button and signs out of the Google client. When the
 * base class reports success through onLoginSuccess on Android O and later, it creates a recent
 * recordings channel, asks the system to make it browsable and schedules a channel update.
 */
package com.draberix.youtv.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.PeriodicChannelUpdater;
import com.draberix.youtv.models.AuthToken;
import com.draberix.youtv.widget.LoadingButton;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends BaseLoginActivity implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    private App app;
    /**
     * Built with enableAutoManage, so its connect and disconnect follow this activity's lifecycle.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Only one server login call is kept: a new sign-in cancels the previous call, and onStop
     * cancels it too.
     */
    private Call<AuthToken> authCall;
    private LoadingButton googleLoginButton;
    private static String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request codes 1 and 2 stay distinct so onActivityResult can tell the sign-in result from the
     * channel browsable result.
     */
    private final int signInRequestCode = 1;
    private static int channelRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();

        googleLoginButton = (LoadingButton) findViewById(R.id.button_login_google);
        googleLoginButton.setVisibility(View.VISIBLE);
        googleLoginButton.requestFocus();
        googleLoginButton.setOnClickListener(this);

        // requestIdToken with the server client id makes the signed-in account carry an id token,
        // which handleSignInResult sends to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        this.googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own clicks first; this switch adds only the Google button.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.button_login_google:
                startGoogleSignIn();
                break;
        }
    }

    private void startGoogleSignIn() {
        // The loading state stays on until the sign-in result or the server call resolves.
        this.googleLoginButton.setLoading(true);
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient);
        startActivityForResult(signInIntent, this.signInRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (channelRequestCode == requestCode) {
            // On older versions, or when the user declines (any result other than RESULT_OK), no
            // toast is shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || resultCode != RESULT_OK) {
                return;
            }
            Toast.makeText(this, getResources().getString(R.string.channel_added), Toast.LENGTH_LONG).show();
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Cancelling first keeps two overlapping login calls from racing when sign-in
            // completes twice.
            if (authCall != null) {
                authCall.cancel();
            }
            authCall = app.getAuthApi().loginWithGoogle(acct.getIdToken(), App.getDeviceIdentifier());
            // Results come back to this activity's onResponse and onFailure below.
            authCall.enqueue(this);
        } else {
            // Signed out, show unauthenticated UI.
            this.googleLoginButton.setLoading(false);
        }
    }

    @Override
    public void onFailure(Call<AuthToken> call, Throwable t) {
        super.onFailure(call, t);
        this.googleLoginButton.setLoading(false);
        // Runs after every failed server call, and only while isConnected() on the client returns true.
        if (this.googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(this.googleApiClient);
        }
    }

    @Override
    public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
        super.onResponse(call, response);
        this.googleLoginButton.setLoading(false);
        // Mirrors onFailure: the Google client is signed out whether or not the server accepted
        // the token.
        if (this.googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(this.googleApiClient);
        }
    }

    @Override
    protected void onLoginSuccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel that displays all recent recordings
            Long channelId = ChannelManager.addRecentRecordingsChannel(getApplicationContext(), new ChannelManager.OnChannelAddedListener() {
                @Override
                public void onChannelAdded(long channelId) {
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user's answer returns to onActivityResult under channelRequestCode.
                launchChannelBrowser(channelId);

                // Schedule an immediate channel update
                PeriodicChannelUpdater.scheduleImmediate(getApplicationContext());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void launchChannelBrowser(long channelId) {
        // ACTION_REQUEST_CHANNEL_BROWSABLE asks the user to let the given channel appear on the
        // home screen.
        Intent intent = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE);
        intent.putExtra(TvContract.EXTRA_CHANNEL_ID, channelId);
        try {
            startActivityForResult(intent, channelRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onStop() {
        // Stops the pending server login call when the activity leaves the screen.
        if (authCall != null) {
            authCall.cancel();
        }
        super.onStop();
    }
}
