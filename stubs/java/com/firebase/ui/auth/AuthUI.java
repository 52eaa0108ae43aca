// Stand-in for FirebaseUI Auth's AuthUI. The sign-in intent carries the chosen providers, layout
// and theme; the picker screen itself (a sign-in service) is not here: pickerSignIn does what
// that screen does before it returns RESULT_OK.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    /** The picker's sign-in with one provider ("google.com", "facebook.com"). */
    public static FirebaseUser pickerSignIn(String uid, String displayName, String email, String providerId) {
        FirebaseUser user = new FirebaseUser(uid, displayName, email, providerId);
        FirebaseAuth.getInstance().updateCurrentUser(user);
        return user;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Only FirebaseAuth is signed out, and the task returned is already complete. FirebaseUI's
     * signOut also signs out of the Google and Facebook providers and finishes asynchronously.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Task.done(null);
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private AuthMethodPickerLayout layout;
        private boolean anonymousUpgrade;
        private int theme;

        public SignInIntentBuilder enableAnonymousUsersAutoUpgrade() {
            anonymousUpgrade = true;
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            this.layout = layout;
            return this;
        }

        /**
         * Duplicate providers are kept here, while FirebaseUI throws an IllegalArgumentException
         * when a provider is set twice.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.getProviderId());
            }
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra("providers", providers)
                    .putExtra("layout", layout)
                    .putExtra("anonymous_upgrade", anonymousUpgrade)
                    .putExtra("theme", theme);
        }
    }
}
