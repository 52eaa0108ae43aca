// Stand-in for Firebase Auth's UserInfo: one identity provider's entry of a user.
package com.google.firebase.auth;

public interface UserInfo {
    /**
     * Only the provider id is given here, while the library's UserInfo also has the uid, name and
     * email.
     */
    String getProviderId();
}
