/*
 * Drives the shared phone entirely through its SocketRendererClient and checks each command on
 * both ends. The checks read the server-side player from manager.getLocalSource(), the queue from
 * LocalPlayQueue, and the volume from MediaPlaybackController, all in the same process. It then
 * shows that a command issued before a client's handshake is held until the handshake completes,
 * and that stopping the server makes its route disappear. Every step works on the same queue and
 * player, so each one builds on the state left by the one before it.
 */
package com.fenvivan.dockandshare.playback;

import com.fenvivan.dockandshare.TestHost.Result;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.LocalPlayQueue;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.device.CastMediaSource;
import com.fenvivan.dockandshare.media.MediaPlaybackController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs: find the shared phone (its route comes and goes with sharing) and play on it. The socket client's commands reach the shared phone's player over the protocol. */
@RunWith(RobolectricTestRunner.class)
public class SocketRendererClientTest extends SharedPhoneFixture {
    @Test
    public void controllerDrivesTheSharedPhonesPlayerAndSeesItsStatus() throws Exception {
        // The library is browsed over the protocol, and its three songs come from the three files
        // registered in the fixture.
        ArrayList<MediaSourceItem> songs = songs(new CastMediaSource(context, client));
        assertEquals(3, songs.size());
        // The player that the server drives in this same process, read directly so the test can
        // check what the commands actually did.
        DeviceController player = manager.getLocalSource();
        LocalPlayQueue queue = LocalPlayQueue.getInstance(context);

        Result r = new Result();
        run(client.playList(songs, r), r);
        assertEquals(songs.get(0), player.getStatus().getCurrentMediaItem());
        // The client's status has to agree with the player, which shows the status came back over
        // the protocol.
        assertEquals(songs.get(0), client.getStatus().getCurrentMediaItem());

        run(client.playNext(r, false), r);
        assertEquals(songs.get(1), player.getStatus().getCurrentMediaItem());
        run(client.playPrevious(r), r);
        assertEquals(songs.get(0), player.getStatus().getCurrentMediaItem());
        run(client.seekTo(60000, r), r);
        // The seek arrives exactly: 60000 ms on the client gives a song position of 60000.
        assertEquals(60000, player.getStatus().getSongPos());
        run(client.pause(r), r);
        assertFalse(player.getStatus().isPlaying());
        assertFalse(client.getStatus().isPlaying());

        run(client.setRepeatShuffle(true, false, r), r);
        assertTrue(queue.getRepeatOption());
        // Moves the third song to index 0 of the shared queue.
        run(client.moveAudioItem(songs.get(2), 0, r), r);
        assertEquals(songs.get(2), queue.getAudioItems().get(0));
        // A one-item list holding only the second song.
        ArrayList<MediaSourceItem> removed = new ArrayList<>(songs.subList(1, 2));
        run(client.removeFromQueue(removed, r), r);
        assertEquals(2, queue.getNbrAudioItems());
        // Adding the removed song back brings the count from 2 to 3.
        run(client.addListToQueue(removed, false, r), r);
        assertEquals(3, queue.getNbrAudioItems());
        // the panel's volume runs 0..30, the shared phone's stream 0..its maximum
        MediaPlaybackController volume = MediaPlaybackController.getInstance();
        // The top of the client's 0..30 range maps to the stream's maximum, so 30 gives
        // getMaxVolume().
        run(client.setVolume(30, r), r);
        assertEquals(volume.getMaxVolume(), volume.getStreamVolume());
        run(client.setRepeatShuffle(false, true, r), r);
        assertFalse(queue.getRepeatOption());
        assertTrue(queue.getShuffleOption());
        run(client.clearQueue(r), r);
        assertEquals(0, queue.getNbrAudioItems());

        // a command given as a client starts (before its handshake) waits for the handshake, then reaches the phone
        SocketRendererClient starting = new SocketRendererClient(context, manager, DeviceInfo.fromBundle(route().getExtras()));
        Result early = new Result();
        Thread command = new Thread(() -> starting.refreshStatus(early).execute(1));
        command.start();
        // Spins until the command thread is parked in a timed wait, which is where it waits for
        // the handshake, or until it has ended; onStart below therefore comes after the request
        // has been made.
        while (command.isAlive() && command.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        starting.onStart();
        // The early response shows up only after the handshake that onStart kicks off.
        assertTrue(waitFor(() -> early.response != null));
        starting.onStop();
        assertTrue(early.response.success());

        // once the phone stops sharing, its announcements stop and its route goes
        server.stop();
        // The server stops announcing, and the route disappears once the registry drops the silent
        // peer.
        assertTrue("the route outlives sharing", waitFor(() -> route() == null));
    }
}
