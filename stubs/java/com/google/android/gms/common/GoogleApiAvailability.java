// Stand-in for Play services' GoogleApiAvailability: the dialog shown for a connection error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return sInstance; }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Always returns a plain dialog with an OK button, unlike Play services' dialog, which
        // offers to resolve the error.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
