// Stand-in for Google Mobile Ads' InterstitialAd (served by no registry here): no ad ever loads;
// each load ends, on the main thread as the service's callbacks do, in onAdFailedToLoad(NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {
    private final Handler mainHandler;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The ad unit id is dropped here, while the real InterstitialAd keeps it for its requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad unit id is required here, while the real loadAd throws IllegalStateException when none
     * was set.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** With no ad loaded, nothing shows. */
    public void show() {
    }
}
