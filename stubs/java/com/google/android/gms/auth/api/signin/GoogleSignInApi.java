/*
 * Stand-in for Google sign-in. The sign-in intent names the sign-in screen of Google Play
 * services, which isn't here; its result carries the chosen account as the extras
 * EXTRA_EMAIL and EXTRA_ID_TOKEN. The stand-in's id token is the account's e-mail address.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    /**
     * A result without an account (cancelled, or no data) is unsuccessful.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * Does nothing here; the real signOut clears the signed-in account, so the next sign-in asks
     * to pick one again.
     */
    public void signOut(GoogleApiClient client) {
    }
}
