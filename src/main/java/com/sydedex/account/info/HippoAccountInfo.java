/*
 * Mutable holder for one signed-in account's display name, user id, email, photo URL and anonymous
 * flag. Every field stays null or false until its setter fills it. GameExample's listener reads
 * the user id and the anonymous flag from the instance handed to the sign-in callbacks.
 */
package com.sydedex.account.info;

public class HippoAccountInfo {
    private String displayName;
    private String userId;
    private String email;
    private String photoUrl;
    private boolean isAnonymous;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }
}
