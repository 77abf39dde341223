/*
 * Opens the drawer's share entry on a main screen that has been given no Wi-Fi network, then looks
 * the dialog up by its tag. The test checks the header and the three rows, then clicks them in
 * order. Row 0 must start the pick-Wi-Fi activity, row 1 finds no handler and shows a message
 * dialog, and row 2 must remove the fragment.
 */
package com.fenvivan.dockandshare.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing with no Wi-Fi: the drawer's share dialog offers the Wi-Fi choices instead of Yes/No. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutWifiTheDialogOffersNetworkHotspotAndCancel() throws Exception {
        MainActivity main = TestHost.startMain(folder.getRoot());
        // The item carries only the id; calling the listener directly skips opening the drawer.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        shadowOf(Looper.getMainLooper()).idle();
        // If the tag given when the dialog is shown differs, this lookup returns null and the
        // getView below throws.
        DeviceShareFragment dialog = (DeviceShareFragment) main.getSupportFragmentManager().findFragmentByTag("DeviceShareFragment");

        assertEquals(main.getString(R.string.connect_no_wifi_msg),
                ((TextView) dialog.getView().findViewById(R.id.selectDevice_tvHeader)).getText().toString());
        ListView options = (ListView) dialog.getView().findViewById(R.id.selectDevice_lv);
        assertEquals(3, options.getAdapter().getCount());

        // performItemClick with a null view still calls the list's click listener for that
        // position and id.
        options.performItemClick(null, 0, 0);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(main).getNextStartedActivity().getAction());

        // nothing here handles the wireless settings: a message says so instead
        options.performItemClick(null, 1, 1);
        // Row 1 started no activity, so the queue is empty.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(main.getString(R.string.no_hotspot_activity_msg), shadowOf(message).getMessage().toString());

        options.performItemClick(null, 2, 2); // Cancel
        // Lets the dismissal's fragment transaction run before the tag is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("DeviceShareFragment"));
    }
}
