/*
 * Tests that DsCastMediaPlayer holds seek, play and release calls made while it is still
 * preparing, and applies them once preparation finishes. They also test that a next player set
 * before the current track ends is started when it completes. preparing() registers media info
 * with Robolectric's ShadowMediaPlayer for a file URI, sets it as the data source and calls
 * prepareAsync. awaitState then pumps the main looper until the player reports the wanted state.
 * The byte constants are the values getPlaybackState is compared against.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DsCastMediaPlayerTest {
    private static final byte PREPARING = 5, RELEASED = 2, STARTED = 7, PREPARED = 4;

    /**
     * Polls at most 300 times with a 10 ms sleep, about three seconds in all, idling the main
     * looper each round so callbacks posted there are delivered. The closing assertEquals fails
     * the test if the state never arrives.
     */
    private static void awaitState(DsCastMediaPlayer player, byte state) throws InterruptedException {
        // Prepared events are handed from the main thread to the serial executor.
        for (int i = 0; i < 300 && player.getPlaybackState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, player.getPlaybackState());
    }

    private static DsCastMediaPlayer preparing(Context app, String path) throws Exception {
        Uri uri = Uri.parse("file://" + path);
        // ShadowMediaPlayer only knows data sources registered this way, so setDataSource and
        // prepareAsync below depend on it. The 180000 ms duration leaves room for the 5000 ms seek
        // in the first test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        DsCastMediaPlayer player = new DsCastMediaPlayer(app, null);
        player.setDataSource(app, uri);
        player.prepareAsync();
        return player;
    }

    @Test
    public void startSeekAndReleaseGivenWhilePreparingRunOncePrepared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        DsCastMediaPlayer started = preparing(app, "/music/a.mp3");
        // The seek and the play are both given before preparation ends. play still returns true
        // and the state stays PREPARING, while getCurrentPosition already reports the requested
        // 5000.
        started.seekTo(5000);
        assertTrue(started.play(new com.fenvivan.dockandshare.Models.ServerResponse()));
        assertEquals(PREPARING, started.getPlaybackState());
        assertEquals(5000, started.getCurrentPosition());
        awaitState(started, STARTED);
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes
        // The check is >= rather than == because playback has been running since the held seek was
        // applied.
        assertTrue(started.getCurrentPosition() >= 5000);

        DsCastMediaPlayer released = preparing(app, "/music/b.mp3");
        // Release is called while preparing. The state flips to RELEASED at once, but the player
        // stays ready until the deferred release runs.
        released.release();
        assertEquals(RELEASED, released.getPlaybackState()); // reported at once
        // Same polling pattern as awaitState, this time waiting for isReady to turn false.
        for (int i = 0; i < 300 && released.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(released.isReady()); // released once prepared
        assertEquals(RELEASED, released.getPlaybackState());
    }

    @Test
    public void nextPlayerChangedToOneStillPreparingStartsWhenTheTrackEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DsCastMediaPlayer current = preparing(app, "/music/c.mp3");
        DsCastMediaPlayer prepared = preparing(app, "/music/d.mp3");
        current.play(new com.fenvivan.dockandshare.Models.ServerResponse());
        awaitState(current, STARTED);
        assertTrue(current.isSeekable()); // seekTo works while playing
        awaitState(prepared, PREPARED);
        // The first setNextPlayer points at an already prepared player. The second call replaces
        // it with one that is still preparing, so completion must start the latest player once it
        // is prepared, not the earlier one.
        current.setNextPlayer(prepared);

        DsCastMediaPlayer next = preparing(app, "/music/e.mp3");
        current.setNextPlayer(next);
        // Simulates the end of the current track through the shadow's completion listener.
        shadowOf(current).invokeCompletionListener();
        awaitState(next, STARTED);
    }
}
