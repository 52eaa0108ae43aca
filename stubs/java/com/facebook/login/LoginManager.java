// Stand-in for the Facebook SDK's LoginManager. Login starts the Facebook sign-in screen for a
// result (the screen itself is not here: only its Intent action); the result that comes back
// becomes onSuccess (user id + token extras), onCancel (RESULT_CANCELED) or onError (error extra).
// Tests build that result with resultIntentForTest.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xFB00;

    private static LoginManager sInstance;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** Test-only: the data the sign-in screen returns (with RESULT_OK) for a signed-in user. */
    public static Intent resultIntentForTest(String userId, String token) {
        return new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_TOKEN, token);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(EXTRA_USER_ID) == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onError(new FacebookException("Login returned no access token"));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the current access token is cleared in this stub; the Facebook SDK's logOut also clears
     * the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
