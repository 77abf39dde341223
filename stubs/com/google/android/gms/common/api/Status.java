// Stand-in for Google Play services' Status (served by no registry here): a status code, 0 or less
// meaning success, and an optional message; no failure has a resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /** There is no Play services app here to resolve a failure. */
    public boolean hasResolution() {
        return false;
    }

    /** With no resolution, nothing is started. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
