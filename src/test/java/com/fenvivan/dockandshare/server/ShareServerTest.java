/*
 * Tests ShareServer and SocketRendererClient over loopback with three scenarios: a handshake
 * answered with the server's address and art port, a stop followed at once by a restart, and a
 * request to a port where nothing listens. clientFor builds a client the way an announcement
 * would, from a parsed packet that carries the target port. The server comes from
 * ShareServer.getInstance, and tearDown stops it after every test that created one.
 */
package com.fenvivan.dockandshare.server;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.ServerRequest;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.playback.SocketRendererClient;

import com.fenvivan.dockandshare.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share server and the socket client talking over loopback: the host's Wi-Fi state points both at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShareServerTest {
    private Context context;
    private InetAddress loopback;
    private ShareServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        loopback = InetAddress.getByName("127.0.0.1");
        // Points the host's Wi-Fi state at loopback, so the address the server reports is
        // 127.0.0.1.
        TestHost.onLoopbackWifi();
    }

    @After
    public void tearDown() {
        // The closed-port test never creates a server, so there is nothing to stop there.
        if (server != null)
            server.stop();
    }

    /** Builds the client as MainActivity does, from an announcement of a share server at this port. */
    private SocketRendererClient clientFor(int port) throws Exception {
        int appVersion = DeviceInfo.getDeviceInfo(context).getAppVersion();
        // The port given here becomes the client's target; every other field just has to parse.
        byte[] data = (port + "_Peer_peer-id_35_15_" + appVersion + "_1.0_Acme_X1").getBytes(Charset.forName("UTF-8"));
        // The packet's source is loopback port 5616, which gives the peer its address.
        DeviceInfo peer = DeviceInfo.fromPacket(new DatagramPacket(data, data.length, loopback, 5616));
        return new SocketRendererClient(context, DockShareManager.obtain(context), peer);
    }

    @Test
    public void handshakeIsAnsweredWithTheServersAddressAndArtPort() throws Exception {
        server = ShareServer.getInstance(context);
        assertTrue(server.start());

        ServerRequest handshake = new ServerRequest();
        handshake.addRequest(ServerRequest.REQ_GET_IPINFO);
        // sendRequest is called without onStart, so this one request is the handshake itself.
        ServerResponse response = clientFor(server.getServerPort()).sendRequest(handshake);

        assertTrue(String.valueOf(response.getErrorInfo()), response.success());
        assertEquals("127.0.0.1", response.lanIPAddress);
        // The art port the server reports has to equal its stream port.
        assertEquals(server.getStreamPort(), response.portAlbumArt);
    }

    @Test
    public void restartRightAfterStopKeepsTheNewServerRunning() throws Exception {
        server = ShareServer.getInstance(context);
        assertTrue(server.start());
        // The port is saved before stop(), so the check below can tell whether the old socket is
        // still open.
        final int oldPort = server.getServerPort();
        server.stop();
        assertTrue(server.start());
        // the old loop ends at its next accept timeout and closes its port
        assertTrue(TestHost.idleUntil(() -> {
            // A connection that succeeds means the old port is still listening, so the check keeps
            // waiting; a refused connection means it has closed.
            try (Socket probe = new Socket(loopback, oldPort)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }));
        // The old loop shutting down must not stop the new server.
        assertTrue(server.isRunning());
    }

    @Test
    public void requestToAClosedPortFailsWithNetworkError() throws Exception {
        // Takes an ephemeral port and closes it at once, so nothing is listening there.
        ServerSocket probe = new ServerSocket(0);
        int closedPort = probe.getLocalPort();
        probe.close();

        ServerRequest handshake = new ServerRequest();
        handshake.addRequest(ServerRequest.REQ_GET_IPINFO);
        ServerResponse response = clientFor(closedPort).sendRequest(handshake);

        assertFalse(response.success());
        // A refused connection gives error code -7.
        assertEquals(-7, response.getErrorInfo().errorCode);
    }
}
