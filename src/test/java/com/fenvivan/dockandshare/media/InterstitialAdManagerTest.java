/*
 * Tests how InterstitialAdManager counts ad opportunities in the "ads_shared_pref_settings"
 * preferences, and that premium users are not counted. setUp clears the private static instanceRef
 * by reflection, so getInstance builds a manager bound to the current test's application. The
 * @After hook resets the owned purchases BillingServiceStandIn reports, so one test's premium
 * purchase list does not reach the next.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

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
        // The counter is read straight from the preferences file the manager writes, under the key
        // "nbr_iAd_opportunities".
        counter = app.getSharedPreferences("ads_shared_pref_settings", Context.MODE_PRIVATE);
    }

    @After
    public void unpaid() {
        BillingServiceStandIn.setOwnedPurchases(null);
    }

    @Test
    public void opportunitiesCountUpToFiveAndAnAdThatFailsToLoadHoldsNoPlayback() {
        // Seven opportunities, with the counter checked after each: Math.min(i, 5) expects 1, 2,
        // 3, 4, 5, 5, 5, so counting stops at five.
        for (int i = 1; i <= 7; i++) {
            ads.onOpportunity();
            shadowOf(Looper.getMainLooper()).idle(); // the ad service answers: no ad
            assertEquals(Math.min(i, 5), counter.getInt("nbr_iAd_opportunities", 0));
        }
        assertFalse(ads.isAdLoaded());
        assertFalse(ads.isAdBusy());
        // With no ad loaded or busy, queueItem returns false, meaning the manager holds back no
        // item for an ad.
        assertFalse(ads.queueItem(null));
    }

    @Test
    public void premiumUsersCountNoOpportunity() {
        // Premium as the store reports it, taken in by the app's own restore.
        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Collections.singletonList(
                "{\"productId\":\"premium_upgrade\",\"purchaseState\":\"0\",\"purchaseTime\":\"1700000000000\",\"orderId\":\"GPA.1\"}")));
        // The restore runs through QueuedTask with serial priority. The isPremium assertion right
        // after relies on the restore having finished by the time execute returns.
        Premium.createRestoreTask(IInAppBillingService.Stub.asInterface(Robolectric.setupService(BillingServiceStandIn.class).onBind(new Intent())),
                null).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
        assertTrue(Premium.isPremium());
        ads.onOpportunity();
        // Still 0 after an opportunity, so a premium user adds nothing to the counter.
        assertEquals(0, counter.getInt("nbr_iAd_opportunities", 0));
    }
}
