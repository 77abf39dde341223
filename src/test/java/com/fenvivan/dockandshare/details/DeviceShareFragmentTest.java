package com.fenvivan.dockandshare.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing with no Wi-Fi: the share dialog offers the Wi-Fi choices instead of Yes/No. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareFragmentTest {

    @Test
    public void withoutWifiTheDialogOffersNetworkHotspotAndCancel() {
        FragmentTestSupport.TestHost host = FragmentTestSupport.host();
        DeviceShareFragment dialog = DeviceShareFragment.newInstance();
        dialog.show(host.getSupportFragmentManager(), "DeviceShareFragment");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(host.getString(R.string.connect_no_wifi_msg),
                ((TextView) dialog.getView().findViewById(R.id.selectDevice_tvHeader)).getText().toString());
        ListView options = (ListView) dialog.getView().findViewById(R.id.selectDevice_lv);
        assertEquals(3, options.getAdapter().getCount());

        options.performItemClick(null, 0, 0);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(host).getNextStartedActivity().getAction());

        // nothing here handles the wireless settings: a message says so instead
        options.performItemClick(null, 1, 1);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(host.getString(R.string.no_hotspot_activity_msg), shadowOf(message).getMessage().toString());

        options.performItemClick(null, 2, 2); // Cancel
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("DeviceShareFragment"));
    }
}
