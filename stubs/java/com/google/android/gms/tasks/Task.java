// Stand-in for Google Play services' Task (com.google.android.gms.tasks): a finished task whose
// listeners run on the main thread, as the library delivers them.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    /** A finished task: successful when exception is null. */
    public static <T> Task<T> done(Exception exception) {
        return new Task<>(exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** A listener bound to an activity is dropped once that activity is gone. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        return addOnCompleteListener(task -> {
            // This checks only whether the activity is destroyed, while the library removes the
            // listener once the activity stops.
            if (!activity.isDestroyed()) {
                listener.onComplete(task);
            }
        });
    }
}
