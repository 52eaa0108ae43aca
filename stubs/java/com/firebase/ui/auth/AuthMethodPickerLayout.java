// Stand-in for FirebaseUI Auth's AuthMethodPickerLayout: the picker's layout and its button ids.
package com.firebase.ui.auth;

import java.io.Serializable;
import java.util.HashMap;

public class AuthMethodPickerLayout implements Serializable {
    private final int mainLayout;
    private final HashMap<String, Integer> providersButton;

    private AuthMethodPickerLayout(int mainLayout, HashMap<String, Integer> providersButton) {
        this.mainLayout = mainLayout;
        this.providersButton = providersButton;
    }

    public static class Builder {
        private final int mainLayout;
        private final HashMap<String, Integer> providersButton = new HashMap<>();

        public Builder(int mainLayout) {
            this.mainLayout = mainLayout;
        }

        public Builder setGoogleButtonId(int id) {
            providersButton.put("google.com", id);
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            providersButton.put("facebook.com", id);
            return this;
        }

        /**
         * With no button id set this still builds; FirebaseUI's build() throws, as it needs at
         * least one button.
         */
        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout(mainLayout, providersButton);
        }
    }
}
