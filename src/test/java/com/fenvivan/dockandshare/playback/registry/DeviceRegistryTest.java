/*
 * Sends share-server announcements over UDP loopback and checks that DockShareManager's registry
 * turns them into a MediaRouter route whose name and extras come from the packet. Once the sender
 * goes quiet, the same route has to disappear. Discovery runs on its own thread while route
 * changes are applied on the main looper, so every lookup idles the looper first and polls with a
 * time limit.
 */
package com.fenvivan.dockandshare.playback.registry;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Services.DiscoveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A share server's announcements reach DockShareManager through the registry and become a media route. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    private static MediaRouter.RouteInfo findRoute(MediaRouter router, String id) {
        // Route updates are posted to the main looper, so idling it first lets them take effect
        // before getRoutes() is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (id.equals(route.getId()))
                return route;
        }
        return null;
    }

    @Test
    public void announcedPeerIsRoutedUntilItFallsSilent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no UPnP service here: only the registry's discovery runs
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DiscoveryService.class));
        DockShareManager manager = DockShareManager.obtain(app);
        MediaRouter router = manager.getMediaRouter();
        manager.startDiscovery();
        // An unbound socket on an ephemeral port; packets sent from it carry that source address.
        DatagramSocket peer = new DatagramSocket();
        try {
            // what ShareServer sends: port_name_id_osVersion_osName_appVersion_appName_maker_model
            byte[] data = "5000_Tab_peer-1_28_9_12_1.2_Acme_X1".getBytes(Charset.forName("UTF-8"));
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            MediaRouter.RouteInfo route = null;
            // the registry binds on its own thread, so the peer repeats itself as ShareServer does
            for (int i = 0; i < 40 && route == null; i++) {
                peer.send(new DatagramPacket(data, data.length, loopback, DeviceRegistry.PORT));
                Thread.sleep(250);
                route = findRoute(router, "peer-1");
            }
            assertNotNull("no route for the announced peer", route);
            assertEquals("Tab", route.getName());
            // The port 5000 and app version 12 come from the packet's fields, while the address
            // comes from where the packet was sent from, which is loopback.
            DeviceInfo info = DeviceInfo.fromBundle(route.getExtras());
            assertEquals(5000, info.getPort());
            assertEquals(12, info.getAppVersion());
            assertEquals(loopback, info.getInetAddress());

            // once the peer stops announcing, it drops out and its route goes
            for (int i = 0; i < 40 && route != null; i++) {
                Thread.sleep(250);
                route = findRoute(router, "peer-1");
            }
            assertNull("the silent peer is still routed", route);
        } finally {
            // Closing the socket and stopping discovery happen even when an assertion fails, so no
            // listener is left for later tests.
            peer.close();
            manager.stopDiscovery();
        }
    }
}
