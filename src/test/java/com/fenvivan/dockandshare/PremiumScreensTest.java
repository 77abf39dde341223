/*
 * Walks the premium upgrade through every screen that shows it: the drawer header and Go Premium
 * entry, the settings version summary, the purchase dialog and the splash screen's ad. Owned
 * purchases are set through BillingServiceStandIn's static setter. The test reads the unpaid
 * behaviour first, then sets one owned purchase and expects a restore to switch Premium on. The
 * @After hook clears that list again.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.media.Premium;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void unpaid() {
        // The setter is static, so a purchase set by a test would otherwise carry into later tests
        // in the same run.
        BillingServiceStandIn.setOwnedPurchases(null);
    }

    private static String header(MainActivity main) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The version line is read from the first header view of the drawer.
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.appVersion)).getText().toString();
    }

    private static MenuItem goPremium(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_go_premium);
    }

    private static String versionSummary() throws Exception {
        // Each call builds a fresh SettingsActivity, so its restore runs again and sees whatever
        // purchases are set at that moment.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.Preference version = fragment.findPreference(settings.getString(R.string.pref_app_version_key));
        // The restore runs in the background once the billing service is bound; its answer redraws the summary.
        String before = String.valueOf(version.getSummary());
        // The wait's result is ignored: if the summary never changes, the unchanged text is
        // returned and the caller's assertEquals reports it.
        TestHost.idleUntil(() -> !String.valueOf(version.getSummary()).equals(before));
        return String.valueOf(version.getSummary());
    }

    /**
     * Unpaid (the billing stand-in's answer): the splash shows no ad, the restore on start leaves the standard
     * version with its price on the main screen and in settings, and Go Premium gets the code's message for a
     * refused purchase. Once a test sets the stand-in paid, the settings restore grants premium, and the next
     * start shows the premium header without the Go Premium entry or an ad.
     */
    @Test
    public void unpaidShowsStandardVersionAndPaidShowsPremium() throws Exception {
        MainActivity main = TestHost.startMain(folder.getRoot());
        String version = DeviceInfo.getAppVersionName(main);
        // Waiting for isCheckRecent makes the unpaid checks below read the restore's result rather
        // than a starting value.
        assertTrue(TestHost.idleUntil(Premium::isCheckRecent));
        assertFalse(Premium.isPremium());
        assertEquals(main.getString(R.string.navigation_drawer_hdr_version_standard, version), header(main));
        assertTrue(goPremium(main).isVisible());
        // The expected text is the standard-version format filled with the price "$2.99".
        assertEquals(String.format(main.getString(R.string.pref_app_version_standard), "$2.99"), versionSummary());

        main.onNavigationItemSelected(goPremium(main));
        // The refusal dialog is read back as the latest AlertDialog shown.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.premium_billing_unavailable_title), shadowOf(refused).getTitle().toString());
        assertEquals(main.getString(R.string.premium_billing_unavailable_msg), shadowOf(refused).getMessage().toString());
        assertFalse(Premium.isPremium());

        // One owned purchase with productId premium_upgrade and purchaseState "0"; its orderId
        // "GPA.1" reappears in the summary checked below.
        BillingServiceStandIn.setOwnedPurchases(new ArrayList<>(Collections.singletonList(
                "{\"productId\":\"premium_upgrade\",\"purchaseState\":\"0\",\"purchaseTime\":\"1700000000000\",\"orderId\":\"GPA.1\"}")));
        String premiumSummary = versionSummary();
        assertTrue(Premium.isPremium());
        // The upgrade time is read back from Premium rather than rebuilt here, so only its place
        // in the summary is checked.
        assertEquals(String.format(main.getString(R.string.pref_app_version_premium), Premium.getPremiumUpgradeTime(), "GPA.1"), premiumSummary);

        // A premium start: the splash opens the main screen at once, without an ad.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of main-looper time lets the splash finish starting; its interstitialAd field
        // is then read by name through reflection.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(ReflectionHelpers.getField(splash, "interstitialAd"));
        Intent started = shadowOf(splash).getNextStartedActivity();
        // The intent the splash started builds the next MainActivity, so that screen sees premium
        // from its first frame.
        MainActivity premiumMain = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(main.getString(R.string.navigation_drawer_hdr_version_premium, version), header(premiumMain));
        assertFalse(goPremium(premiumMain).isVisible());
    }
}
