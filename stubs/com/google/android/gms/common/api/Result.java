// Stand-in for Google Play services' Result (served by no registry here): a call's outcome.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
