package com.fenvivan.dockandshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, read from the default shared preferences; one instance per process. */
public class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppSettings obtain(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }
}
