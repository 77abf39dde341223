/*
 * Checks DiscoveryService's binding and its WiFi-lock handling under Robolectric. bind() hands the
 * created service's own binder to the shadow application so that bindService delivers it through a
 * ServiceConnection. connect() swaps the active network and broadcasts CONNECTIVITY_ACTION, idling
 * the main looper so receivers run. One test shuts DockShareManager down before its binding
 * connects and expects no bound connections left. The other holds a WiFi network and expects two
 * locks, which stay for three seconds after the network drops, are released after that, and come
 * back when WiFi returns.
 */
package com.fenvivan.dockandshare.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.fenvivan.dockandshare.DockShareManager;

import java.time.Duration;

import org.fourthline.cling.android.AndroidUpnpService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceTest {
    /**
     * Shared application of the run; every shadow call below goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service and binds it as DockShareManager.startDiscovery does; Robolectric starts
     * no service on bindService, so the created service's binder is handed over here.
     */
    private AndroidUpnpService bind(ServiceController<DiscoveryService> controller) {
        Intent intent = new Intent(app, DiscoveryService.class);
        // Registers the binder for the component so the shadow bindService has one to pass to
        // onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DiscoveryService.class), controller.get().onBind(intent));
        // One-element array so the anonymous connection can write the binder back to this method.
        final IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; idling runs it, so bound[0] is set
        // before the cast instead of being null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AndroidUpnpService) bound[0];
    }

    private void connect(NetworkInfo network) {
        // Passing null leaves no active network, which is how the test makes the WiFi loss.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** DockShareManager shut down while its binding is still pending (the screen closed at once): the binding goes too. */
    @Test
    public void shutdownBeforeTheServiceConnectsUnbindsIt() {
        DockShareManager manager = DockShareManager.obtain(app);
        manager.startDiscovery();
        // Shutdown comes before the looper runs, so onServiceConnected has not arrived yet; the
        // assert checks that the pending binding was dropped anyway.
        manager.shutdown();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void wifiLocksFollowTheNetworkAndALossIsReportedAfterThreeSeconds() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        ShadowWifiManager wifiManager = shadowOf(app.getSystemService(WifiManager.class));
        // create() only; bind() connects the service instead of starting it.
        ServiceController<DiscoveryService> controller = Robolectric.buildService(DiscoveryService.class).create();
        try {
            assertTrue(bind(controller).get().getRouter().isEnabled());
            assertEquals("multicast and WiFi locks on WiFi", 2, wifiManager.getActiveLockCount());
            connect(null);
            // Right after the loss both locks are still held, because the release waits.
            assertEquals(2, wifiManager.getActiveLockCount());
            // Advancing the looper clock by 3000 ms runs the delayed release, so the count drops
            // from 2 to 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals(0, wifiManager.getActiveLockCount());
            connect(wifi);
            assertEquals(2, wifiManager.getActiveLockCount());
        } finally {
            // Destroyed in finally so that a failed assert still tears down the service and its
            // locks.
            controller.destroy();
        }
    }
}
