/*
 * Tests Premium's restore and purchase flow against BillingServiceStandIn, bound with Robolectric
 * and wrapped as an IInAppBillingService. setOwnedPurchases sets the JSON purchase records the
 * service reports, and setUp and tearDown clear them so each test starts with none. purchase()
 * builds one record with a chosen product id and purchaseState. restore() runs Premium's restore
 * task on the serial queue. The purchase test also reads the payload Premium stores in the default
 * shared preferences, so the preferences come from the application context Premium uses.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private IInAppBillingService billing;

    @Before
    public void setUp() {
        BillingServiceStandIn.setOwnedPurchases(null);
        billing = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(BillingServiceStandIn.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        BillingServiceStandIn.setOwnedPurchases(null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext());
    }

    private static String purchase(String productId, int state) throws Exception {
        return new JSONObject().put("productId", productId).put("purchaseState", state)
                .put("purchaseTime", 1700000000000L).put("orderId", "GPA.1").toString();
    }

    private void restore() {
        Premium.createRestoreTask(billing, null).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
    }

    @Test
    public void restoreGrantsPremiumOnlyForAnOwnedUpgrade() throws Exception {
        assertFalse(Premium.isCheckRecent());
        // "other_item" comes first, so the restore has to look past a record that is not the
        // upgrade.
        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Arrays.asList(purchase("other_item", 0), purchase("premium_upgrade", 0))));
        restore();
        assertTrue(Premium.isPremium());
        // The order id and purchase time are read from the owned record itself.
        assertEquals("GPA.1", Premium.getPremiumOrderId());
        assertEquals(1700000000000L, Premium.getPremiumUpgradeTime().getTime());
        assertTrue(Premium.isCheckRecent());

        // The unpaid store revokes the premium from before.
        BillingServiceStandIn.setOwnedPurchases(null);
        // An empty purchase list turns premium off again, so a restore replaces earlier state
        // rather than only adding to it.
        restore();
        assertFalse(Premium.isPremium());

        // The upgrade is listed with purchaseState 1, and premium stays off: only state 0 counts
        // as owned.
        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Arrays.asList(purchase("other_item", 0), purchase("premium_upgrade", 1))));
        restore();
        assertFalse(Premium.isPremium());
    }

    @Test
    public void purchaseIsRefusedUnpaidAndRestoresWhenAlreadyOwned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no owned purchases the call opens a dialog titled with
        // premium_billing_unavailable_title, and premium is not granted.
        Premium.startPurchase(billing, activity);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.premium_billing_unavailable_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(Premium.isPremium());

        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Arrays.asList(purchase("premium_upgrade", 0))));
        // With the upgrade already owned, a dialog titled with premium_already_purchased_title
        // appears. Premium then turns on through a restore on another thread, which is why the
        // polling loop waits up to 100 times 50 ms.
        Premium.startPurchase(billing, activity);
        assertEquals(activity.getString(R.string.premium_already_purchased_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The store is fixed by a restore that runs in the background.
        for (int i = 0; i < 100 && !Premium.isPremium(); i++)
            Thread.sleep(50);
        assertTrue(Premium.isPremium());
    }

    @Test
    public void purchaseResultIsStoredOnlyWithTheRequestsPayload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Premium.startPurchase(billing, activity); // creates the payload of this purchase
        // The payload generated by startPurchase is read back from "pref_prem_devpayload" so the
        // valid result below can carry it.
        String payload = prefs().getString("pref_prem_devpayload", null);
        JSONObject data = new JSONObject(purchase("premium_upgrade", 0));

        // A success code with a developerPayload that differs from the stored one makes
        // handlePurchaseResult return false and grants nothing.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data.put("developerPayload", "forged").toString());
        assertFalse(Premium.handlePurchaseResult(2610, forged));
        assertFalse(Premium.isPremium());

        // Response code 1 is still accepted, so the result returns true, but it grants nothing.
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        assertTrue(Premium.handlePurchaseResult(2610, cancelled));
        assertFalse(Premium.isPremium());

        // data.put changes the same JSONObject, replacing "forged" with the stored payload. Only
        // this result grants premium.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data.put("developerPayload", payload).toString());
        assertTrue(Premium.handlePurchaseResult(2610, bought));
        assertTrue(Premium.isPremium());
    }
}
