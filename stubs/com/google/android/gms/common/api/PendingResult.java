// Stand-in for Google Play services' PendingResult (served by no registry here): the stand-ins
// answer at once, so the result is already there; a callback gets it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once on any thread; the real await rejects a timed call made from the main
     * thread.
     */
    public R await(long time, TimeUnit units) {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
