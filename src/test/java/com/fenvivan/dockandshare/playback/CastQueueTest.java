/*
 * Drives CastMediaPlayer directly, with no activity or route chooser. castTo builds the controller
 * and onStart makes it connect. receiver() reads the MediaStatus that remoteMediaClient holds, and
 * the assertions check that status rather than the app's own state. song() builds Songs tied to
 * the current DockShareManager data source with paths under /music/.
 */
package com.fenvivan.dockandshare.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.LocalPlayQueue;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.TestHost;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Cast controller and the Cast stand-in's receiver, without the screens (CastRouteTest picks the route from the
 * main screen; its process-wide state would reach a second method there).
 */
@RunWith(RobolectricTestRunner.class)
public class CastQueueTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CastMediaPlayer cast;

    /** A controller for a Cast device on the phone's network, as picking its route builds it; not started yet. */
    private void castTo() {
        cast = new CastMediaPlayer(app, DockShareManager.obtain(app), new CastDevice("cast-3", "Den", "Chromecast", "1.2", true));
    }

    private MediaStatus receiver() {
        return cast.remoteMediaClient.getMediaStatus();
    }

    private static Song song(String id, String title) {
        return new Song(DockShareManager.current().getDataSource(), id, "Album", "21", "Artist", "31", title, 180000, 1, 4000, "audio/mpeg", "/music/" + id + ".mp3");
    }

    /** An item played from a position (as the notification resumes one) starts there on the receiver. */
    @Test
    public void itemPlayedFromAPositionStartsThereOnTheReceiver() throws Exception {
        castTo();
        cast.onStart();
        TestHost.Result r = new TestHost.Result();
        // TestHost.Result captures the ServerResponse the command completes with; the test waits
        // until it is set.
        cast.playAt(song("14", "Fourth"), 60000, r).execute();
        assertTrue(TestHost.idleUntil(() -> r.response != null));
        assertTrue(r.response.success());
        // The check is >= 60000 rather than equality because the stream may already have moved
        // past the start point.
        assertTrue(receiver().getStreamPosition() >= 60000);
    }

    /** "Play next" given while the controller still connects (the receiver has no status yet) reaches the receiver. */
    @Test
    public void playNextGivenWhileConnectingReachesTheReceiver() throws Exception {
        castTo();
        LocalPlayQueue queue = LocalPlayQueue.getInstance(app);
        // The local queue is filled and moved forward first, so the controller has a queue for
        // "play next" to be placed in.
        queue.replaceAll(new ArrayList<>(Arrays.asList(song("14", "Fourth"), song("15", "Fifth"))));
        queue.moveNext();
        TestHost.Result r = new TestHost.Result();
        // The command runs on its own thread because it blocks until the connection exists. On the
        // test thread it would block before onStart could be called.
        Thread command = new Thread(() -> cast.addToQueue(song("16", "Sixth"), true, r).execute(1));
        command.start();
        // it waits for the connection, which starts only now
        while (command.isAlive() && command.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        cast.onStart();
        assertTrue(TestHost.idleUntil(() -> r.response != null));
        assertTrue(r.response.success());
        // One queue item on the receiver shows the command held during connection was sent once
        // the controller connected.
        assertEquals(1, receiver().getQueueItemCount());
    }
}
