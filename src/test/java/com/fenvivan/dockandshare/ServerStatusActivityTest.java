/*
 * Drives the server status screen under Robolectric with no network set up. It checks the off
 * status, the zeroed up-time, the hidden connectivity block and the no-WiFi error text, then
 * clicks the switch and expects the shared ShareServer to stay stopped.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.fenvivan.dockandshare.server.ShareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerStatusActivityTest {

    /** With no WiFi and no hotspot, the screen shows the server off and the switch cannot start it. */
    @Test
    public void withoutWifiTheServerStaysOff() {
        // setup() runs create, start and resume, so the views are filled before the asserts read
        // them.
        ServerStatusActivity activity = Robolectric.buildActivity(ServerStatusActivity.class).setup().get();

        assertEquals(activity.getString(R.string.share_status_off), ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.tvUpTime)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rlConnectivityInfo).getVisibility());

        TextView error = (TextView) activity.findViewById(R.id.tvErrorMsg);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.share_nowifi_notrunning), error.getText().toString());

        SwitchCompat onOff = (SwitchCompat) activity.findViewById(R.id.switchOnOff);
        // With no network the click must not start anything, so the progress bar stays GONE and
        // the server below is not running.
        onOff.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pbStartStopServer).getVisibility());
        // The server is read through getInstance on the application context, so the check sees the
        // process-wide instance the switch would act on.
        assertFalse(ShareServer.getInstance(activity.getApplicationContext()).isRunning());
    }
}
