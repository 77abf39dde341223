/*
 * Checks PlayQueue's bookkeeping on in-memory songs: moves and removals keep the current item and
 * its position in step, repeat decides what follows the last item, and shuffle leaves the played
 * part alone. It also checks that LocalPlayQueue's options outlive its shared instance. Each queue
 * is built from a copy of the songs list, so the original keeps its order and serves as the
 * reference for assertSame.
 */
package com.fenvivan.dockandshare.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {

    /**
     * Builds count distinct Song objects whose index-based fields differ, so each entry can be
     * told apart by identity; count 0 gives an empty list.
     */
    private static ArrayList<MediaSourceItem> songs(int count) {
        ArrayList<MediaSourceItem> list = new ArrayList<MediaSourceItem>();
        for (int i = 0; i < count; i++)
            list.add(new Song(null, String.valueOf(i + 1), "album", "1", "artist", "1", "t" + i, 1000, i, 100, "audio/mpeg", "/m/" + i + ".mp3"));
        return list;
    }

    @Test
    public void movesKeepTheCurrentItemAndRemovalsShiftPosition() {
        ArrayList<MediaSourceItem> items = songs(4);
        PlayQueue queue = new PlayQueue(new ArrayList<MediaSourceItem>(items), false, false);
        assertTrue(queue.moveTo(items.get(2)));

        // Moving item 0 to index 3 turns [0,1,2,3] into [1,2,3,0]; the current item 2 slides from
        // index 2 to 1, so the position must follow it.
        assertTrue(queue.moveItem(items.get(0), 3));
        assertEquals(1, queue.getPosition());
        assertSame(items.get(2), queue.getCurrentAudioItem());
        assertSame(items.get(0), queue.getAudioItems().get(3));

        // Removing the current item at index 1 leaves [1,3,0]; item 3 slides into its place and
        // becomes current, and stepping back reaches item 1 at index 0.
        queue.remove(items.get(2));
        assertSame(items.get(3), queue.getCurrentAudioItem());
        assertSame(items.get(1), queue.movePrev());
    }

    @Test
    public void removingTwoCopiesAheadOfTheCurrentItemKeepsIt() {
        ArrayList<MediaSourceItem> items = songs(3);
        ArrayList<MediaSourceItem> list = new ArrayList<MediaSourceItem>(items);
        // The queue is [0,1,0,2], with a second copy of item 0 ahead of item 2, so item 2 starts
        // at position 3.
        list.add(2, items.get(0));
        PlayQueue queue = new PlayQueue(list, false, false);
        assertTrue(queue.moveTo(items.get(2)));

        // Both copies go, giving [1,2]; the position must drop by two, to 1, for item 2 to stay
        // current.
        queue.remove(items.get(0));
        assertSame(items.get(2), queue.getCurrentAudioItem());
    }

    @Test
    public void repeatDecidesWhatFollowsTheLastItem() {
        ArrayList<MediaSourceItem> items = songs(3);
        PlayQueue queue = new PlayQueue(new ArrayList<MediaSourceItem>(items), false, false);
        queue.moveTo(items.get(2));
        assertNull(queue.getNextAudioItem());
        assertNull(queue.moveNext(true));

        queue.setRepeatOption(true);
        assertSame(items.get(0), queue.getNextAudioItem());
        assertSame(items.get(0), queue.moveNext(true));
    }

    @Test
    public void shuffleReordersOnlyWhatComesAfterTheCurrentItem() {
        ArrayList<MediaSourceItem> items = songs(30);
        PlayQueue queue = new PlayQueue(new ArrayList<MediaSourceItem>(items), false, false);
        queue.moveTo(items.get(4));
        // With index 4 current, indices 0 to 4 must keep their order and the 25 after them must be
        // a reordering of the rest.
        queue.setShuffleOption(true);

        ArrayList<? extends MediaSourceItem> after = queue.getAudioItems();
        assertEquals(items.subList(0, 5), after.subList(0, 5));
        assertEquals(new HashSet<MediaSourceItem>(items.subList(5, 30)), new HashSet<MediaSourceItem>(after.subList(5, 30)));
        // With 25 items, an unchanged order from a random shuffle is vanishingly unlikely, so this
        // check counts on the order changing.
        assertFalse(items.subList(5, 30).equals(after.subList(5, 30)));
    }

    /** Drops the shared queue, as a restart of the app would. */
    private static void forgetLocalQueue() throws Exception {
        // The static field is found by name; renaming it makes getDeclaredField throw
        // NoSuchFieldException. A null target works only because the field is static.
        Field ref = LocalPlayQueue.class.getDeclaredField("mInstanceRef");
        ref.setAccessible(true);
        ref.set(null, null);
    }

    @Test
    public void localQueueOptionsCarryOverToTheNextQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        forgetLocalQueue();
        LocalPlayQueue queue = LocalPlayQueue.getInstance(context);
        // Flipping whatever the fresh instance starts with makes the test see a change, whatever
        // the defaults are.
        boolean shuffle = !queue.getShuffleOption();
        boolean repeat = !queue.getRepeatOption();
        queue.setShuffleOption(shuffle);
        queue.setRepeatOption(repeat);

        forgetLocalQueue();
        // A new instance can report the flipped values only if they were kept outside the
        // forgotten one.
        LocalPlayQueue next = LocalPlayQueue.getInstance(context);
        assertEquals(shuffle, next.getShuffleOption());
        assertEquals(repeat, next.getRepeatOption());
    }
}
