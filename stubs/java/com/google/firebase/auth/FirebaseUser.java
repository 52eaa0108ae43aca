// Stand-in for Firebase Auth's FirebaseUser: a user as the sign-in service hands it over.
// A user without a provider is anonymous. No phone number or photo is ever given.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final List<UserInfo> providerData = new ArrayList<>();

    /**
     * The library's FirebaseUser is abstract and comes only from sign-in, while here any caller
     * can build one, with at most one provider.
     */
    public FirebaseUser(String uid, String displayName, String email, final String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        if (providerId != null) {
            providerData.add(() -> providerId);
        }
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return providerData.isEmpty();
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
