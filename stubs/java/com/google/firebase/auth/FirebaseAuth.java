// Stand-in for Firebase Auth's FirebaseAuth: keeps the signed-in user of this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes the given user the signed-in one (what a finished sign-in does). */
    public void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
    }

    public Task<AuthResult> signInAnonymously() {
        // Here sign-in happens at once and always succeeds, while the library contacts Firebase
        // and can fail.
        currentUser = new FirebaseUser(UUID.randomUUID().toString(), null, null, null);
        return Task.done(null);
    }

    public void signOut() {
        currentUser = null;
    }
}
