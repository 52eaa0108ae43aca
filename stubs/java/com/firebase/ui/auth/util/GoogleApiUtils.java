// Stand-in for FirebaseUI Auth's GoogleApiUtils and the Play services credentials client it
// hands out (Smart Lock auto sign-in on or off).
package com.firebase.ui.auth.util;

import android.content.Context;

public class GoogleApiUtils {
    public static CredentialsClient getCredentialsClient(Context context) {
        return new CredentialsClient();
    }

    public static class CredentialsClient {
        private static boolean autoSignIn = true;

        /**
         * Returns nothing here; Play services' disableAutoSignIn returns a Task.
         */
        public void disableAutoSignIn() {
            autoSignIn = false;
        }
    }
}
