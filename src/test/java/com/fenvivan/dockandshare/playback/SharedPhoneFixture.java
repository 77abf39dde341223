/*
 * Base class that builds a shared phone and its controller inside one Robolectric process. setUp
 * registers three empty song files and album art with the media provider and turns on playlist
 * sharing. It then starts discovery and a ShareServer under a peer identity, waits for that
 * announcement to turn into a media route, and builds a SocketRendererClient from the route's
 * extras. It finishes by waiting until the client's handshake completes, so subclasses start with
 * a connected client. The steps must run in this order, because the route exists only after the
 * server announces and the client can only be built from that route.
 */
package com.fenvivan.dockandshare.playback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;

import com.android.providers.media.MediaStoreStandIn;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.TestHost.Result;
import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.device.CastMediaSource;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.server.ShareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test fixture (not a test): the shared phone and its controller in one process over loopback: ShareServer serves this phone's player and
 * library, a SocketRendererClient (built from the announced route, as MainActivity builds it)
 * controls and browses it. The client is not made this process's active source, since the server plays on that.
 */
public abstract class SharedPhoneFixture {
    /**
     * Holds the song files that the media provider indexes; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Context context;
    protected DockShareManager manager;
    protected ShareServer server;
    protected SocketRendererClient client;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        TestHost.onLoopbackWifi();
        // Every data source reports 180000 ms, so the server-side player can prepare files that
        // contain no audio.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
        // Three empty files, "Song 1.mp3" to "Song 3.mp3", become the three songs that the shared
        // library lists.
        for (int i = 1; i <= 3; i++)
            new File(folder.getRoot(), "Song " + i + ".mp3").createNewFile();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").addFolder(folder.getRoot());
        // the album's art, as the host's MediaStore serves it
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×40 ARGB bitmap encoded as PNG; its bytes are what the album-art URI returns.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] artBytes = png.toByteArray();
        // The supplier builds a new stream on every call, so each read of the art starts again at
        // the first byte.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/1"), () -> new ByteArrayInputStream(artBytes));
        // the shared phone lets its playlists be edited
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_share_playlist_key), true).commit();

        Application app = (Application) context;
        // no UPnP service here: only the registry's discovery runs
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DiscoveryService.class));
        manager = DockShareManager.obtain(context);
        manager.startDiscovery();
        server = ShareServer.getInstance(context);
        // One process holds both phones: the shared one announces itself under its own id, since the
        // registry drops this device's own announcements.
        int appVersion = DeviceInfo.getDeviceInfo(context).getAppVersion();
        byte[] data = ("0_Peer_peer-phone_35_15_" + appVersion + "_1.0_Acme_X1").getBytes(Charset.forName("UTF-8"));
        // Reflection replaces the server's private deviceInfo with the parsed announcement, and
        // this happens before start(), so the server runs under the id "peer-phone".
        Field identity = ShareServer.class.getDeclaredField("deviceInfo");
        identity.setAccessible(true);
        identity.set(server, DeviceInfo.fromPacket(new DatagramPacket(data, data.length, loopback, 5616)));
        assertTrue(server.start());
        // its announcement becomes a route; selecting it builds the client from the route's extras (MainActivity)
        assertTrue("no route for the shared phone", waitFor(() -> route() != null));
        // The client's peer address and port come only from the route's extras.
        client = new SocketRendererClient(context, manager, DeviceInfo.fromBundle(route().getExtras()));
        client.onStart();
        // the client's poll thread shakes hands first; requests made before that wait 10 s at most
        Field state = SocketRendererClient.class.getDeclaredField("connectionState");
        state.setAccessible(true);
        assertTrue("no handshake with the shared phone", waitFor(() -> state.getInt(client) == 2));
    }

    @After
    public void tearDown() {
        // The client is null when setUp failed before building it, so only a client that was built
        // gets stopped.
        if (client != null)
            client.onStop();
        server.stop();
        manager.stopDiscovery();
    }

    /** Runs the main looper until the condition holds, 40 s at most (announcements come once a second). */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Makes up to two TestHost.idleUntil attempts and returns true as soon as one of them sees
        // the condition hold.
        for (int i = 0; i < 2; i++) {
            if (TestHost.idleUntil(condition))
                return true;
        }
        return false;
    }

    protected MediaRouter.RouteInfo route() {
        // Matches on the id "peer-phone" that setUp put into the server's identity; returns null
        // until the route exists and after it is removed.
        for (MediaRouter.RouteInfo route : manager.getMediaRouter().getRoutes()) {
            if ("peer-phone".equals(route.getId()))
                return route;
        }
        return null;
    }

    protected ArrayList<MediaSourceItem> songs(CastMediaSource library) {
        Result r = new Result();
        // Requests the first page, offset 0 and at most 50 items, which is enough for the three
        // files.
        return run(library.getSongs(0, 50, r), r).mediaSourceItems;
    }

    protected static ServerResponse run(QueuedTask task, Result r) {
        // Runs the task synchronously, so the response is already in r when this line returns.
        task.execute(1);
        ServerResponse.ErrorInfo error = r.response.getErrorInfo();
        // When the call fails, the assertion message shows the error code and exception, or
        // nothing when no error info was recorded.
        assertTrue(error == null ? "" : error.errorCode + " " + error.exception, r.response.success());
        return r.response;
    }
}
