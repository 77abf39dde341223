package com.fenvivan.dockandshare.details;

import static com.fenvivan.dockandshare.details.FragmentTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.details.FragmentTestSupport.TestDevice;
import com.fenvivan.dockandshare.details.FragmentTestSupport.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ListView showPage(TestHost host, MusicDetailsFragment page, final int rows) throws Exception {
        host.show(page);
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void albumPageListsItsSongsAndPlaysFromTheTappedOne() throws Exception {
        TestDevice device = FragmentTestSupport.select(context, "details-album");
        final DockShareManager manager = DockShareManager.current();
        Album album = new Album(device, "details-album-al", "Album", "Artist", 3);

        // A header row, then the three songs.
        ListView list = showPage(FragmentTestSupport.host(), MusicDetailsFragment.newInstance(album), 4);
        assertEquals(device.songs.get(0), list.getItemAtPosition(1));

        list.performItemClick(null, 2, 0);
        final MediaSourceItem tapped = device.songs.get(1);
        await(() -> tapped.equals(manager.getActiveSource().getStatus().getCurrentMediaItem()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playlistMoveIsSentAndUndoneWhenRefused() throws Exception {
        final TestDevice device = FragmentTestSupport.select(context, "details-playlist");
        device.editsFail = true;
        MusicDetailsFragment page = MusicDetailsFragment.newInstance(new PlayList(device, "pl-1", "Mix", 0L, 0L));
        ListView list = showPage(FragmentTestSupport.host(), page, 4);

        // The list has already moved the dragged row when the page hears of it.
        final SectionedAdapter<MediaSourceItem> songs =
                (SectionedAdapter<MediaSourceItem>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        final MediaSourceItem first = songs.getItem(0);
        songs.moveItem(0, 2);
        page.onItemMoved(0, 2);
        await(() -> device.calls.contains("reorder pl-1 0 2") && songs.getItem(0) == first);
    }
}
