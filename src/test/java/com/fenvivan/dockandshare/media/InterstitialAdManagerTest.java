package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {
    private Context app;
    private InterstitialAdManager ads;
    private SharedPreferences counter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives Robolectric's application of an earlier test.
        Field instance = InterstitialAdManager.class.getDeclaredField("instanceRef");
        instance.setAccessible(true);
        instance.set(null, null);
        ads = InterstitialAdManager.getInstance(app);
        counter = app.getSharedPreferences("ads_shared_pref_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void opportunitiesCountUpToFiveAndAnAdThatFailsToLoadHoldsNoPlayback() {
        for (int i = 1; i <= 7; i++) {
            ads.onOpportunity();
            shadowOf(Looper.getMainLooper()).idle(); // the ad service answers: no ad
            assertEquals(Math.min(i, 5), counter.getInt("nbr_iAd_opportunities", 0));
        }
        assertFalse(ads.isAdLoaded());
        assertFalse(ads.isAdBusy());
        assertFalse(ads.queueItem(null));
    }

    @Test
    public void premiumUsersCountNoOpportunity() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_prem_upgrade", true).commit();
        ads.onOpportunity();
        assertEquals(0, counter.getInt("nbr_iAd_opportunities", 0));
    }
}
