// Stand-in for Play services' GoogleSignInApi. The sign-in intent starts the Google sign-in screen
// (not here: only its Intent action, with the client's sign-in options); the data that screen
// returns becomes a result with the account, or a failure when it holds none. Tests build that
// data with resultIntentForTest.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    /** Status code of a sign-in that returned no account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /** Test-only: the data the sign-in screen returns for a signed-in account. */
    public static Intent resultIntentForTest(String id, String idToken, String email, String displayName) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ID_TOKEN, idToken)
                .putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_DISPLAY_NAME, displayName);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.mServerClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, options.mRequestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "sign-in returned no account"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new GoogleSignInResult(account, new Status(0, "success"));
    }
}
