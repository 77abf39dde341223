/*
 * Three tests on list pages of the details screen. The first fills a playlist through
 * MediaLibrary, waits for its details page, removes a song, then drags a row and expects the row
 * to move back. The other two share detachedPage, which builds a ContentListFragment and removes
 * its view. With the view gone, they check that an empty message arriving late and an
 * instance-state save both leave the page working.
 */
package com.fenvivan.dockandshare.details;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.media.MediaLibrary;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A move in a playlist's details that the phone's MediaStore refuses (the playlist lost a song meanwhile) is undone. */
    @Test
    @SuppressWarnings("unchecked")
    public void refusedPlaylistMoveIsUndone() throws Exception {
        // Three one-second files, each tagged with a title only.
        for (String title : new String[] {"Alpha", "Beta", "Gamma"}) {
            TestHost.wav(folder.getRoot(), title + ".wav", 1, title);
        }
        MainActivity main = TestHost.startMain(folder.getRoot());
        ArrayList<String> ids = new ArrayList<>();
        for (Song song : MediaLibrary.getAllSongs(main, null, 0, 10)) {
            ids.add(song.getId());
        }
        // Mix is the only playlist created, which is why get(0) below finds it.
        String mix = MediaLibrary.createPlaylist(main, "Mix");
        MediaLibrary.addToPlaylist(main, mix, ids);
        main.showMusicDetails(MediaLibrary.getPlaylists(main, DockShareManager.current().getSelectedDevice(), null, 0, 10).get(0), false);
        ViewPager details = (ViewPager) main.findViewById(R.id.pagerAlbums);
        // Polls because the pager, its adapter and the page at index 1 appear only after
        // background loads return through the main looper.
        assertTrue(TestHost.idleUntil(() -> details.getAdapter() != null
                && ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1) != null));
        MusicDetailsFragment page = (MusicDetailsFragment) ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1);
        assertTrue(TestHost.idleUntil(() -> page.getView() != null && TestHost.findList(page.getView()) != null));
        AbsListView list = TestHost.findList(page.getView());
        // Waits for 4 rows as the HeaderViewListAdapter counts them: the wrapped adapter's rows
        // plus any header or footer views.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getCount() == 4));

        // The third song leaves the playlist first, so the move reported next no longer matches
        // what the MediaStore holds.
        MediaLibrary.removeFromPlaylist(main, mix, ids.get(2));
        // The list has already moved the dragged row when the page hears of it.
        SectionedAdapter<MediaSourceItem> songs =
                (SectionedAdapter<MediaSourceItem>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        MediaSourceItem first = songs.getItem(0);
        // The row is moved in the adapter before onItemMoved is called, the order the list itself
        // uses.
        songs.moveItem(0, 2);
        page.onItemMoved(0, 2);
        // Passes once the first row is back at position 0.
        assertTrue(TestHost.idleUntil(() -> songs.getItem(0) == first));
    }

    /** A list page detached (its view gone, as on the back stack). */
    private static ContentListFragment detachedPage(FragmentActivity host) {
        ContentListFragment page = new ContentListFragment();
        FragmentManager fragments = host.getSupportFragmentManager();
        // commitNow runs each transaction at once; adding creates the page's view, and detaching
        // destroys it while the fragment stays in the manager.
        fragments.beginTransaction().add(android.R.id.content, page).commitNow();
        fragments.beginTransaction().detach(page).commitNow();
        return page;
    }

    /** A load's empty message that arrives after the page's view is gone is dropped; the page shows its list again. */
    @Test
    public void lateEmptyMessageIsDropped() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContentListFragment page = detachedPage(host);
        // Called while the page has no view.
        page.setEmptyMessage("No songs", null, false);
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // A list view with its click listener set shows that the reattached page built its list
        // normally.
        assertTrue(page.getContentListView() != null && page.getContentListView().getOnItemClickListener() != null);
    }

    /** The app goes to the background while a list page waits on the back stack without its view: its state is saved. */
    @Test
    public void pageWithoutViewSavesState() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        detachedPage(host.get());
        // Pause, stop and save run with the page's view gone; the test passes as long as nothing
        // throws.
        host.pause().stop().saveInstanceState(new Bundle());
    }
}
