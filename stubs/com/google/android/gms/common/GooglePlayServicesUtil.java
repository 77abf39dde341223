// Stand-in for Google Play services' GooglePlayServicesUtil (served by no registry here): there is
// no Play services app to repair, so the error dialog only tells the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // The request code is unused; the OK button only closes the dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
