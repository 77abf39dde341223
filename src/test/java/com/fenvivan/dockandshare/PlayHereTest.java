/*
 * Drives the main screen's song list and now-playing panel through Robolectric, then checks both
 * the panel and the player's own state. startOnSongTab writes three songs and opens the song tab.
 * The test then plays a row, pauses, resumes and seeks from the panel, edits the queue through row
 * menus and multi-select, and steps next and previous. Each check waits through TestHost.idleUntil
 * rather than asserting at once. queueTitles asks the player for its queue rather than reading the
 * screen, and QueuePanelTest reuses both static helpers.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.ActionMode;
import android.view.Window;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.details.SongListFragment;
import com.fenvivan.dockandshare.playback.DeviceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playing on this phone from the main screen: a song row, its menu, multi-select and the now-playing panel. */
@RunWith(RobolectricTestRunner.class)
public class PlayHereTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Assigned at the start of the test; currentTitle and the waiting conditions read it, so it
     * must be set before they run.
     */
    private DeviceController player;

    private String currentTitle() {
        // With nothing loaded this gives null, which is why the conditions call "Beta".equals(...)
        // rather than equals on the title.
        MediaSourceItem item = player.getStatus().getCurrentMediaItem();
        return item == null ? null : item.getTitle();
    }

    @Test
    public void songRowPlaysAndPanelControlsDriveThePlayer() throws Exception {
        MainActivity main = startOnSongTab(folder.getRoot());
        player = DockShareManager.current().getActiveSource();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        // Index 2 is the tab startOnSongTab opened.
        SongListFragment songs = (SongListFragment) ((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(2);
        AbsListView list = TestHost.findList(songs.getView());
        assertNotNull(list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3));
        // The three test songs are the last three rows, so first is Alpha, first + 1 Beta and
        // first + 2 Gamma; any rows before them are left alone.
        int first = list.getAdapter().getCount() - 3;

        // Tapping a row plays it (the default song click action); the panel shows it with its pause button.
        list.performItemClick(list, first + 1, 0);
        assertTrue(TestHost.idleUntil(() -> "Beta".equals(currentTitle()) && player.getStatus().isActiveState()));
        TextView title = (TextView) main.findViewById(R.id.csf_songTitle);
        assertTrue(TestHost.idleUntil(() -> "Beta".equals(title.getText().toString())));
        assertTrue(TestHost.idleUntil(() -> main.findViewById(R.id.csf_pauseBtn).getVisibility() == View.VISIBLE));

        main.findViewById(R.id.csf_pauseBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> !player.getStatus().isActiveState()
                && main.findViewById(R.id.csf_playBtn).getVisibility() == View.VISIBLE));
        main.findViewById(R.id.csf_playBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> player.getStatus().isActiveState()));

        SeekBar seekBar = (SeekBar) main.findViewById(R.id.csf_seekBar);
        // 60000 ms is one minute into a 180000 ms song. A progress set from code is not a user
        // change, so the test calls the stop-tracking callback itself, as lifting a finger would.
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(TestHost.idleUntil(() -> player.getStatus().getSongPos() >= 60000));

        // A row's menu: "add to queue" puts Gamma last, "play next" puts Alpha after the current song.
        rowMenu(main, songs, list, first + 2, R.id.cmenu_addtoqueue);
        assertTrue(TestHost.idleUntil(() -> queueTitles(player).equals(Arrays.asList("Beta", "Gamma"))));
        rowMenu(main, songs, list, first, R.id.cmenu_playnext);
        assertTrue(TestHost.idleUntil(() -> queueTitles(player).equals(Arrays.asList("Beta", "Alpha", "Gamma"))));

        // The queue is now Beta, Alpha, Gamma with Beta playing, so next lands on Alpha and
        // previous returns to Beta.
        main.findViewById(R.id.csf_nextBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> "Alpha".equals(currentTitle()) && "Alpha".equals(title.getText().toString())));
        main.findViewById(R.id.csf_previousBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> "Beta".equals(currentTitle())));

        // Multi-select: checking two rows opens the action mode, whose "add to queue" moves Alpha to the end
        // (the playing Beta stays where it is).
        Window.Callback original = main.getWindow().getCallback();
        ActionMode[] mode = new ActionMode[1];
        main.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActionModeStarted")) {
                        mode[0] = (ActionMode) args[0];
                    }
                    return method.invoke(original, args);
                }));
        // Checking Alpha and Beta should start the multi-select mode; if it never starts, mode[0]
        // stays null and the next assertion fails.
        list.setItemChecked(first, true);
        list.setItemChecked(first + 1, true);
        assertNotNull(mode[0]);
        assertTrue(mode[0].getMenu().performIdentifierAction(R.id.menu_addtoqueue, 0));
        assertTrue(TestHost.idleUntil(() -> queueTitles(player).equals(Arrays.asList("Beta", "Gamma", "Alpha"))));
    }

    /** Taps the row's overflow button, then the menu entry, as the popup hands it to the list. */
    private void rowMenu(MainActivity main, SongListFragment songs, AbsListView list, int position, int entry) {
        // getChildAt counts only visible children, so the adapter position becomes a child index
        // by subtracting the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View overflow = row.findViewById(R.id.imgOverflow);
        overflow.performClick();
        // The overflow click comes first, as on a device; a fresh PopupMenu inflated from the same
        // menu resource then supplies a MenuItem carrying the entry's id.
        PopupMenu popup = new PopupMenu(main, overflow);
        popup.inflate(R.menu.context_song_list);
        assertTrue(songs.onMenuItemClick(popup.getMenu().findItem(entry)));
    }

    /** Starts the main screen over three three-minute songs, Alpha, Beta and Gamma, and opens its song tab. */
    static MainActivity startOnSongTab(File folder) throws Exception {
        // Every media source reports 180000 ms and no preparation delay, matching the 180-second
        // files written below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            TestHost.wav(folder, name + ".wav", 180);
        }
        MainActivity main = TestHost.startMain(folder);
        ((ViewPager) main.findViewById(R.id.pagerMusicList)).setCurrentItem(2);
        TestHost.idleUntil(() -> true);
        return main;
    }

    static List<String> queueTitles(DeviceController player) {
        TestHost.Result status = new TestHost.Result();
        // The titles come from a status refresh of the player, not from the screen, and keep the
        // player's queue order.
        player.refreshStatus(status).execute(1);
        List<String> titles = new ArrayList<>();
        for (MediaSourceItem item : status.response.playQueue.getAudioItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
