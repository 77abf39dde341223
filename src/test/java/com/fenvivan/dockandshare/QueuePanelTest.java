/*
 * Exercises the queue in the expanded sliding panel by feeding touch events straight to its
 * ListView, then compares the panel's rows with the player's queue. The test plays
 * startOnSongTab's three songs as one list and expands the panel. It then drags, swipes, undoes,
 * toggles repeat and shuffle and clears, checking after each step. touch, drag and swipe build
 * MotionEvents in list coordinates and run the main looper after each one, so queueList must be
 * set first. The tall-screen qualifier gives the rows room to be laid out as children for
 * getChildAt.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenvivan.dockandshare.CustomViews.SlidingUpPanelComponents.SlidingUpPanelLayout;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.details.SongQueueFragment;
import com.fenvivan.dockandshare.playback.DeviceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The play queue in the main screen's sliding panel: drag to reorder (not past the top, not while a removal waits, not
 * when cancelled), swipe to remove with undo, repeat, shuffle, clear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class QueuePanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceController player;
    /**
     * Assigned once the queue fragment has a view; every touch helper and panelTitles read it.
     */
    private ListView queueList;

    @Test
    public void panelQueueReordersRemovesWithUndoKeepsRepeatShuffleAndClears() throws Exception {
        MainActivity main = PlayHereTest.startOnSongTab(folder.getRoot());
        player = DockShareManager.current().getActiveSource();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        AbsListView songs = TestHost.findList(((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(2).getView());
        assertTrue(TestHost.idleUntil(() -> songs.getAdapter() != null && songs.getAdapter().getCount() >= 3));
        ArrayList<MediaSourceItem> items = new ArrayList<>();
        // The last three rows of the song tab are Alpha, Beta and Gamma in that order.
        for (int i = songs.getAdapter().getCount() - 3; i < songs.getAdapter().getCount(); i++) {
            items.add((MediaSourceItem) songs.getItemAtPosition(i));
        }
        player.playList(items, null).execute(1);

        // Expanding the panel opens the queue.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
        // The panel must first settle collapsed, so the expand below starts from a resting state
        // and slideTo can wait for EXPANDED.
        slideTo(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        slideTo(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertTrue(TestHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("SongQueue") != null
                && main.getSupportFragmentManager().findFragmentByTag("SongQueue").getView() != null));
        SongQueueFragment queue = (SongQueueFragment) main.getSupportFragmentManager().findFragmentByTag("SongQueue");
        queueList = (ListView) TestHost.findList(queue.getView());
        assertTrue(TestHost.idleUntil(() -> panelTitles().equals(Arrays.asList("Alpha", "Beta", "Gamma"))));

        // Dragging Alpha by its handle two rows down moves it in the player's queue.
        int top = queueList.getHeaderViewsCount() - queueList.getFirstVisiblePosition();
        // 2.2 rows gives ceil(4.4) = 5 moves of 0.44 rows each, ending 0.2 rows past the third
        // row's centre, and Alpha drops into last place.
        drag(top, 2.2f, MotionEvent.ACTION_UP);
        assertTrue(TestHost.idleUntil(() -> PlayHereTest.queueTitles(player).equals(Arrays.asList("Beta", "Gamma", "Alpha"))));
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), panelTitles());

        // A swiped row leaves the list at once; undo puts it back and the player's queue never changes.
        swipe(top + 1);
        assertEquals(Arrays.asList("Beta", "Alpha"), panelTitles());
        PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(undo);
        undo.getContentView().findViewById(R.id.ivUndoIcon).performClick();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), panelTitles());
        // Without undo, the removal reaches the player after the undo time; till then no row can be dragged.
        swipe(top + 1);
        // Beta is dragged while the removal is pending; the panel keeping Beta, Alpha shows the
        // drag did nothing.
        drag(top, 1.2f, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("Beta", "Alpha"), panelTitles());
        // Four seconds of main-looper time cover the undo time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(TestHost.idleUntil(() -> PlayHereTest.queueTitles(player).equals(Arrays.asList("Beta", "Alpha"))));

        // Dragged past the top, a row stops at the first place; a cancelled drag moves nothing and shows every row again.
        drag(top + 1, -3.2f, MotionEvent.ACTION_UP);
        assertTrue(TestHost.idleUntil(() -> PlayHereTest.queueTitles(player).equals(Arrays.asList("Alpha", "Beta"))));
        assertEquals(Arrays.asList("Alpha", "Beta"), panelTitles());
        drag(top, 1.2f, MotionEvent.ACTION_CANCEL);
        assertEquals(View.VISIBLE, queueList.getChildAt(top).getVisibility());
        assertEquals(View.VISIBLE, queueList.getChildAt(top + 1).getVisibility());

        // Repeat (on by default) and shuffle go to the player and are kept in the settings.
        assertTrue(SettingsActivity.isQueueRepeat(main));
        main.findViewById(R.id.csf_repeat).performClick();
        assertTrue(TestHost.idleUntil(() -> !SettingsActivity.isQueueRepeat(main) && icon(main, R.id.csf_repeat) == R.drawable.ic_repeat));
        // Turning repeat off leaves the player's queue order as it was.
        assertEquals(Arrays.asList("Alpha", "Beta"), PlayHereTest.queueTitles(player));
        main.findViewById(R.id.csf_shuffle).performClick();
        // Shuffle keeps repeat as it was.
        assertTrue(TestHost.idleUntil(() -> SettingsActivity.isQueueShuffle(main) && icon(main, R.id.csf_shuffle) == R.drawable.ic_shuffle_active
                && !SettingsActivity.isQueueRepeat(main) && icon(main, R.id.csf_repeat) == R.drawable.ic_repeat));

        // The panel's overflow menu clears the queue.
        PopupMenu menu = new PopupMenu(main, main.findViewById(R.id.csf_clearQueue));
        menu.inflate(R.menu.context_song_queue);
        assertTrue(main.onMenuItemClick(menu.getMenu().findItem(R.id.cmenu_clear_queue)));
        assertTrue(TestHost.idleUntil(() -> PlayHereTest.queueTitles(player).isEmpty()));
        assertTrue(TestHost.idleUntil(() -> panelTitles().isEmpty()));
        // Clearing the queue leaves repeat off, as the test set it.
        assertFalse(SettingsActivity.isQueueRepeat(main));
    }

    /** The drawable resource the panel's button shows: the fragment sets it when the player's answer comes back. */
    private static int icon(MainActivity main, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the panel's slide animation frame by frame (nothing draws here) until it settles in the state. */
    private static void slideTo(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) throws Exception {
        assertTrue(TestHost.idleUntil(() -> {
            // Each pass advances the main looper by 16 ms, about one 60 Hz frame, and calls
            // computeScroll, which drawing would otherwise call to move the panel's scroller.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
            return panel.getPanelState() == state;
        }));
    }

    private void touch(int action, float x, float y) {
        int[] loc = new int[2];
        queueList.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        // The event is made at screen coordinates and then shifted back by the list's offset.
        // offsetLocation moves only getX and getY, so the raw coordinates stay on screen while the
        // local ones are relative to the list.
        MotionEvent e = MotionEvent.obtain(t, t, action, x + loc[0], y + loc[1], 0);
        e.offsetLocation(-loc[0], -loc[1]);
        queueList.onTouchEvent(e);
        // Idling after every event lets work posted by the list run before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row by its handle that many rows down (up when negative), half a row a step at most, and ends with the action. */
    private void drag(int childIndex, float rows, int endAction) {
        View row = queueList.getChildAt(childIndex);
        View handle = row.findViewById(R.id.dragHandle);
        // x is the handle's centre and y the row's centre in list coordinates, so the press lands
        // on the handle.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Each move covers at most half a row: steps = ceil(|rows| times 2), so 1.2 rows gives 3
        // moves of 0.4 rows.
        int steps = (int) Math.ceil(Math.abs(rows) * 2);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y + row.getHeight() * rows * i / steps);
        }
        touch(endAction, x, y + row.getHeight() * rows);
        // A second of main-looper time lets the drop and its follow-up work finish before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void swipe(int childIndex) {
        View row = queueList.getChildAt(childIndex);
        float y = row.getTop() + row.getHeight() / 2f;
        // The press starts 60 px from the left, moves right a fifth of the row's width per step
        // with y fixed, and lifts at 80% of the width, so the gesture is horizontal and never a
        // drag.
        touch(MotionEvent.ACTION_DOWN, 60, y);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 60 + row.getWidth() * 0.2f * i, y);
        }
        touch(MotionEvent.ACTION_UP, 60 + row.getWidth() * 0.8f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> panelTitles() {
        List<String> titles = new ArrayList<>();
        // getCount includes header and footer rows, whose items are not MediaSourceItems and are
        // skipped, leaving only queue titles.
        for (int i = 0; i < queueList.getCount(); i++) {
            Object item = queueList.getItemAtPosition(i);
            if (item instanceof MediaSourceItem) {
                titles.add(((MediaSourceItem) item).getTitle());
            }
        }
        return titles;
    }
}
