package com.fenvivan.dockandshare.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.server.MediaServer;
import com.google.android.gms.cast.CastDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastMediaPlayerTest {
    private TestHost.Result result;

    private TestHost.Result callback() {
        result = new TestHost.Result();
        return result;
    }

    /** Runs the main looper until the task's callback came, then until the receiver's status has arrived. */
    private ServerResponse await(QueuedTask task) throws InterruptedException {
        for (int i = 0; i < 500 && result.response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no response", result.response);
        return result.response;
    }

    @Test
    public void playsPausesAndSeeksTheQueueOnACastDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone's media server, which the receiver fetches local songs from, serves on this machine.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MediaServer left = MediaServer.getExistingInstance(); // an earlier test's server knows another address
        if (left != null) {
            left.stop();
        }
        DockShareManager manager = DockShareManager.obtain(app);
        CastMediaPlayer cast = new CastMediaPlayer(app, manager,
                new CastDevice("cast-1", "Kitchen", "Chromecast", "1.2", true));
        manager.setActiveSource(cast);
        shadowOf(Looper.getMainLooper()).idle(); // connects, launches the receiver app, asks its status

        Song first = new Song(manager.getDataSource(), "11", "Album", "21", "Artist", "31", "First", 180000, 1, 4000, "audio/mpeg", "/music/first.mp3");
        Song second = new Song(manager.getDataSource(), "12", "Album", "21", "Artist", "31", "Second", 200000, 2, 4000, "audio/mpeg", "/music/second.mp3");
        assertTrue(await(cast.playList(new ArrayList<>(Arrays.asList(first, second)), callback()).execute()).success());
        PlayerStatus status = cast.getStatus();
        assertEquals("First", status.getCurrentMediaItem().getTitle());
        assertTrue(status.isPlaying());

        assertTrue(await(cast.pause(callback()).execute()).success());
        assertTrue(cast.getStatus().isPaused());

        assertTrue(await(cast.seekTo2(60000, callback()).execute()).success());
        assertEquals(60000, cast.getStatus().getSongPos());
        assertTrue(cast.getStatus().isPaused());
    }
}
