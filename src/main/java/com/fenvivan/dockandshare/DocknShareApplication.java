/*
 * Runs once when the app process starts: it stores the application context in a static field for
 * code without a Context, then obtains the settings, foreground tracker, interstitial ad manager
 * and Firebase Analytics instances and holds them in fields.
 */
package com.fenvivan.dockandshare;

import android.app.Application;
import android.content.Context;

import com.fenvivan.dockandshare.media.InterstitialAdManager;
import com.fenvivan.dockandshare.media.ForegroundTracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DocknShareApplication extends Application{
    private AppSettings settings;
    private ForegroundTracker foregroundTracker;
    private InterstitialAdManager adManager;

    private static  volatile Context appContext;
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        settings = AppSettings.obtain(appContext);
        foregroundTracker = ForegroundTracker.getInstance();
        adManager = InterstitialAdManager.getInstance(appContext);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Returns null until onCreate has run; the field is volatile so other threads see the
     * assignment.
     */
    public static Context getAppContext(){
        return appContext;
    }
}
