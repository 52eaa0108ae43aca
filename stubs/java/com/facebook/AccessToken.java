// Stand-in for the Facebook SDK's AccessToken: the signed-in user's id and token; the current
// one is set by a successful login and cleared by LoginManager.logOut().
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() { return mToken; }
    public String getUserId() { return mUserId; }

    public static AccessToken getCurrentAccessToken() { return sCurrent; }
    /**
     * Just stored here; the Facebook SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) { sCurrent = token; }
}
