// Stand-in for Google Play services' ConnectionResult (served by no registry here): an error code
// with no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** There is no Play services app here to resolve a failure. */
    public boolean hasResolution() {
        return false;
    }

    /** With no resolution, nothing is started. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
