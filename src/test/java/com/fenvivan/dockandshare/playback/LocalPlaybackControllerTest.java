/*
 * Checks that the phone's own player, as DockShareManager hands it out, moves through a three-song
 * queue by play, next, previous and move-to commands, and that repeat decides whether the
 * automatic advance past the last song wraps or stops. Each helper wraps one controller call in a
 * fresh Result, runs the returned task at once and hands back the response it recorded. The test
 * then reads the current item from the player's status after every step, so the steps depend on
 * one another and must run in the order written.
 */
package com.fenvivan.dockandshare.playback;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.TestHost.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone's own player driving its queue, as DockShareManager sets it up. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackControllerTest {
    /**
     * The active source from DockShareManager; the first assertion of the test requires it to be a
     * LocalPlaybackController.
     */
    private DeviceController player;
    private final ArrayList<Song> songs = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source reports a 180000 ms duration with no delay, so the Robolectric
        // MediaPlayer can prepare the song paths even though no such files exist.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        DockShareManager manager = DockShareManager.obtain(context);
        player = manager.getActiveSource();
        for (int i = 1; i <= 3; i++) {
            // Three songs with ids "1" to "3", each 180000 ms long and with its own .mp3 path, all
            // tied to the manager's data source so that they can be compared with the player's
            // current item.
            songs.add(new Song(manager.getDataSource(), String.valueOf(i), "Album", "10", "Artist", "20",
                    "Song " + i, 180000, i, 4000000, "audio/mpeg", "/music/song" + i + ".mp3"));
        }
    }

    /** Commands run serially (priority 1), as the share server runs a client's requests. */
    private ServerResponse playList() {
        Result r = new Result();
        // execute(1) runs the task on the calling thread, so r.response is already set when this
        // returns.
        player.playList(songs, r).execute(1);
        return r.response;
    }

    /** stopAtEnd is true for the advance after a song completes, false for the user's skip. */
    private ServerResponse next(boolean stopAtEnd) {
        Result r = new Result();
        player.playNext(r, stopAtEnd).execute(1);
        return r.response;
    }

    private ServerResponse previous() {
        Result r = new Result();
        player.playPrevious(r).execute(1);
        return r.response;
    }

    private ServerResponse moveTo(MediaSourceItem item) {
        Result r = new Result();
        player.moveToItem(item, r).execute(1);
        return r.response;
    }

    private ServerResponse setRepeatShuffle(boolean repeat, boolean shuffle) {
        Result r = new Result();
        player.setRepeatShuffle(repeat, shuffle, r).execute(1);
        return r.response;
    }

    /**
     * Reads the status again on each call, so it always reflects the last command that ran.
     */
    private MediaSourceItem current() {
        return player.getStatus().getCurrentMediaItem();
    }

    @Test
    public void playNextPreviousAndMoveToFollowTheQueue() {
        assertTrue(player instanceof LocalPlaybackController);
        // Repeat and shuffle are set explicitly, so the wrap checks below do not depend on
        // whatever state the queue was left in.
        assertTrue(setRepeatShuffle(false, false).success());

        assertTrue(playList().success());
        assertEquals(songs.get(0), current());

        assertTrue(next(false).success());
        assertEquals(songs.get(1), current());

        assertTrue(previous().success());
        assertEquals(songs.get(0), current());

        assertTrue(moveTo(songs.get(2)).success());
        assertEquals(songs.get(2), current());

        // without repeat, the advance after the last song stops, while a skip wraps to the first
        ServerResponse end = next(true);
        // The advance after a song completes, with repeat off, fails with error code -10 rather
        // than moving on.
        assertFalse(end.success());
        assertEquals(-10, end.getErrorInfo().errorCode);
        // The failed advance leaves the last song current.
        assertEquals(songs.get(2), current());

        assertTrue(next(false).success());
        assertEquals(songs.get(0), current());

        // with repeat on (and shuffle left off), the advance after the last song wraps too
        assertTrue(moveTo(songs.get(2)).success());
        // Only the repeat flag changes here, and the current song is already the last one, so the
        // next advance tests only the wrap.
        assertTrue(setRepeatShuffle(true, false).success());
        assertTrue(next(true).success());
        assertEquals(songs.get(0), current());
    }
}
