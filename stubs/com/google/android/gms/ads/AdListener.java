// Stand-in for Google Mobile Ads' AdListener (served by no registry here): ad events, all empty by default.
package com.google.android.gms.ads;

/**
 * onAdClicked and onAdImpression, which the library's listener has, are not here.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
