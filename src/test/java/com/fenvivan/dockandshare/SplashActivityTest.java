/*
 * Checks where SplashActivity goes next. The first test lets the ad fail and expects MainActivity
 * to be started and the splash to be finishing after 1.1 s, with no second start after the 15 s
 * timeout would have fired. The second first makes Premium true through a restore task on
 * BillingServiceStandIn with one owned purchase, then closes the splash early and expects nothing
 * to start.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.fenvivan.dockandshare.media.Premium;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** When the ad fails to load, the splash opens the main activity and finishes. */
    @Test
    public void failedAdOpensMainActivity() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1100 ms passes the splash's first second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The cancelled 15 second timeout opens it no second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Premium (no ad): a splash the user leaves within its first second opens nothing. */
    @Test
    public void leftSplashOpensNothing() throws Exception {
        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Collections.singletonList(
                "{\"productId\":\"premium_upgrade\",\"purchaseState\":\"0\",\"purchaseTime\":\"1700000000000\",\"orderId\":\"GPA.1\"}")));
        // The restore runs against the billing binder; the wait below ends once isPremium turns
        // true.
        Premium.createRestoreTask(IInAppBillingService.Stub.asInterface(new BillingServiceStandIn().onBind(null)), null).execute();
        assertTrue(TestHost.idleUntil(Premium::isPremium));
        // Resets the owned purchases after the restore has read them.
        BillingServiceStandIn.setOwnedPurchases(null);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is paused, stopped and destroyed within its first second, so no delayed start
        // may fire afterwards.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
