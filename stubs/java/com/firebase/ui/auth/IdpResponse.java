// Stand-in for FirebaseUI Auth's IdpResponse: the error a failed picker returns in its result.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.UserInfo;

public class IdpResponse {
    private final FirebaseUiException error;
    private final String providerId;

    private IdpResponse(FirebaseUiException error, String providerId) {
        this.error = error;
        this.providerId = providerId;
    }

    /** The result intent of a failed sign-in; providerId is null when no provider was reached. */
    public static Intent getErrorIntent(int errorCode, String message, String providerId) {
        return new Intent()
                .putExtra("error_code", errorCode)
                .putExtra("error_message", message)
                .putExtra("provider_id", providerId);
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra("error_code")) {
            return null;
        }
        return new IdpResponse(new FirebaseUiException(data.getIntExtra("error_code", 0),
                data.getStringExtra("error_message")), data.getStringExtra("provider_id"));
    }

    public FirebaseUiException getError() {
        return error;
    }

    public UserInfo getUser() {
        if (providerId == null) {
            return null;
        }
        return () -> providerId;
    }
}
