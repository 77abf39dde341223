/*
 * Runs the share-this-phone flow under Robolectric. MainActivity opens on a temporary folder
 * holding one mp3, the drawer's share item shows the DeviceShareFragment dialog, and its first row
 * starts the process-wide ShareServer. The test then finds the "Server_Starting" start intent and
 * builds SharedDeviceService from it to check the foreground notification's Stop action. It opens
 * ServerStatusActivity to see the on status and the address, toggles the switch off and on, and
 * finally sends "Stop_Server" to the service. Each step waits with TestHost.idleUntil because the
 * server and screens update asynchronously.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.Services.SharedDeviceService;
import com.fenvivan.dockandshare.server.ShareServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/** Job: share this phone from the drawer; the notification and the status screen show and control the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareThisPhoneTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shareFromTheDrawerStartsTheServerWithItsNotificationAndStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone is on Wi-Fi, at this machine's address
        TestHost.onLoopbackWifi();
        // no UPnP service here
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DiscoveryService.class));
        // One empty mp3 file, so the folder holds a song to share.
        new File(folder.getRoot(), "Song.mp3").createNewFile();
        MainActivity main = TestHost.startMain(folder.getRoot());
        final ShareServer server = ShareServer.getInstance(app);

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        TestHost.idleUntil(() -> true);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DeviceShareFragment");
        assertNotNull(dialog);
        ListView options = (ListView) dialog.getView().findViewById(R.id.selectDevice_lv);
        // Two rows, the first of them being Yes.
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 0, 0); // Yes
        assertTrue(server.isRunning());

        // the server starts its service, which shows the notification with Stop
        final Intent[] started = new Intent[1];
        assertTrue(TestHost.idleUntil(() -> {
            // Drains the started-service queue; other starts can come first, so the loop keeps the
            // intent whose action is Server_Starting.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if ("Server_Starting".equals(i.getAction()))
                    started[0] = i;
            }
            return started[0] != null;
        }));
        // Building the service from that intent and running its start command is what posts the
        // foreground notification read below.
        ServiceController<SharedDeviceService> service = Robolectric.buildService(SharedDeviceService.class, started[0]).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // Stop is the notification's first action.
        assertEquals(app.getString(R.string.notification_action_stop_share), notification.actions[0].title.toString());

        // the status screen shows it running, at this address and port
        ServerStatusActivity status = Robolectric.buildActivity(ServerStatusActivity.class).setup().get();
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.share_status_on).equals(
                ((TextView) status.findViewById(R.id.tvStatus)).getText().toString())));
        assertEquals("127.0.0.1:" + server.getServerPort(), ((TextView) status.findViewById(R.id.tvConnectivityLAN)).getText().toString());

        // its switch stops the server, which takes the notification down, and starts it again
        SwitchCompat onOff = (SwitchCompat) status.findViewById(R.id.switchOnOff);
        onOff.performClick();
        // Stopping the server must also make the service stop itself, which takes the notification
        // down.
        assertTrue(TestHost.idleUntil(() -> !server.isRunning() && shadowOf(service.get()).isStoppedBySelf()));
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.share_status_off).equals(
                ((TextView) status.findViewById(R.id.tvStatus)).getText().toString())));
        onOff.performClick();
        assertTrue(TestHost.idleUntil(() -> server.isRunning()));

        // the notification's Stop stops it
        service.withIntent(new Intent(app, SharedDeviceService.class).setAction("Stop_Server")).startCommand(0, 2);
        assertTrue(TestHost.idleUntil(() -> !server.isRunning()));
        // The status screen's switch must follow the server going down.
        assertTrue(TestHost.idleUntil(() -> !onOff.isChecked()));
    }
}
