// Stand-in for Google Mobile Ads (served by no registry here): an ad service that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the real SDK initialization.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
