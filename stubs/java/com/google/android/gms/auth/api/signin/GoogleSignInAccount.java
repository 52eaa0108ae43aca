// Stand-in for Play services' GoogleSignInAccount: the signed-in Google user.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() { return mId; }
    public String getIdToken() { return mIdToken; }
    public String getEmail() { return mEmail; }
    public String getDisplayName() { return mDisplayName; }

    /** The sign-in result carries no photo. */
    public Uri getPhotoUrl() { return null; }
}
