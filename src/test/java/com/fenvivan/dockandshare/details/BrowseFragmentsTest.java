package com.fenvivan.dockandshare.details;

import static com.fenvivan.dockandshare.details.FragmentTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.details.FragmentTestSupport.TestDevice;
import com.fenvivan.dockandshare.details.FragmentTestSupport.TestHost;
import com.fenvivan.dockandshare.media.QueuedTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void songsTabListsTheSelectedDevicesSongs() throws Exception {
        TestDevice device = FragmentTestSupport.select(context, "browse-songs");
        final SongListFragment tab = FragmentTestSupport.host().show(SongListFragment.newInstance());

        // The shuffle header row, then the songs; the tab is resumed on the way.
        final ListView list = (ListView) tab.getContentListView();
        await(() -> list.getAdapter() != null && list.getCount() == 4);
        assertEquals(device.songs.get(2), list.getItemAtPosition(3));
    }

    @Test
    public void pickedPlaylistGetsTheItemsAndANewOneIsCreated() throws Exception {
        final TestDevice device = FragmentTestSupport.select(context, "browse-albums");
        final AlbumListFragment tab = FragmentTestSupport.host().show(AlbumListFragment.newInstance());
        await(() -> tab.getGridView().getAdapter() != null && tab.getGridView().getCount() == 1);
        Album album = (Album) tab.getGridView().getItemAtPosition(0);

        tab.setSingleSelection(album, 0);
        tab.handlePrimaryAction("pl-7");
        await(() -> device.calls.contains("add pl-7 3"));

        tab.setSingleSelection(album, 0);
        tab.handleSecondaryAction("Mix");
        await(() -> device.calls.contains("create Mix 3"));
    }

    @Test
    public void shuffleButtonTogglesShuffleAndKeepsRepeat() throws Exception {
        FragmentTestSupport.select(context, "browse-queue");
        // The local player's queue starts with both options off.
        final ServerResponse[] set = new ServerResponse[1];
        DockShareManager.current().getActiveSource().setRepeatShuffle(false, false, new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                set[0] = response;
            }

            @Override
            public String getSourceId() {
                return "test";
            }
        }).startAsync();
        await(() -> set[0] != null);
        final TestHost host = FragmentTestSupport.host();
        final SongQueueFragment queue = host.show(SongQueueFragment.newInstance());
        await(() -> "shuffle=false repeat=false".equals(host.icons));

        queue.onShuffleClick(null);
        await(() -> "shuffle=true repeat=false".equals(host.icons));
    }
}
