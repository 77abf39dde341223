/*
 * Drives the app end to end against a MediaServerStandIn on loopback. The test selects the server
 * in the toolbar spinner and checks the five source tabs. It then opens the Music folder in tab 4
 * and runs a toolbar search. The helpers tab, listWith, titles and object switch the pager and
 * wait on the main looper until a list shows the wanted titles. They also find a row's app object
 * by title so its type can be checked.
 */
package com.fenvivan.dockandshare.upnp;

import static com.fenvivan.dockandshare.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Spinner;

import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.adapters.SearchResultsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.PersonWithRole;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upnpdevices.LoopbackDeviceHost;
import upnpdevices.MediaServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The argument is returned as its own type T, so a call such as at(new MusicTrack(), ...)
     * still yields a MusicTrack.
     */
    private static <T extends DIDLObject> T at(T object, String id, String parent, String title) {
        object.setId(id);
        object.setParentID(parent);
        object.setTitle(title);
        return object;
    }

    private static MusicTrack track(String id, String parent, String title, String artist, String album) {
        MusicTrack t = at(new MusicTrack(), id, parent, title);
        t.setArtists(new PersonWithRole[]{new PersonWithRole(artist)});
        t.setAlbum(album);
        t.addResource(new Res(new org.fourthline.cling.support.model.ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L, "0:01:40", 0L, "http://localhost/" + id + ".mp3"));
        return t;
    }

    private static Fragment tab(MainActivity main, int index) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        pager.setCurrentItem(index, false);
        // The condition always holds, so idleUntil is called only for the work it does before it
        // checks, and its result is ignored.
        idleUntil(() -> true);
        // The cached fragment may be null if the pager has not created it yet. listWith then waits
        // on that null value, which never changes, and fails.
        return ((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(index);
    }

    /**
     * Only rows carrying a media object count. Other rows, such as a row with no object or a
     * SearchResult without one, are skipped, so an index in this list may differ from a list
     * position.
     */
    private static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof MediaSourceObject) {
                titles.add(((MediaSourceObject) o).getTitle());
            } else if (o instanceof SearchResultsAdapter.SearchResult && ((SearchResultsAdapter.SearchResult) o).getObject() != null) {
                titles.add(((SearchResultsAdapter.SearchResult) o).getObject().getTitle());
            }
        }
        return titles;
    }

    /**
     * Returns the first row whose title matches, or null if none does.
     */
    private static MediaSourceObject object(AbsListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof MediaSourceObject && title.equals(((MediaSourceObject) o).getTitle())) {
                return (MediaSourceObject) o;
            }
        }
        return null;
    }

    private static AbsListView listWith(Fragment fragment, String... expected) throws Exception {
        assertTrue(idleUntil(() -> fragment != null && fragment.getView() != null));
        AbsListView list = TestHost.findList(fragment.getView());
        assertNotNull(list);
        List<String> wanted = java.util.Arrays.asList(expected);
        // containsAll ignores order and extra rows, so a tab may list more than the wanted titles.
        boolean listed = idleUntil(() -> list.getAdapter() != null && titles(list).containsAll(wanted));
        assertTrue(titles(list) + " lists " + wanted, listed);
        return list;
    }

    /**
     * Job 2: the selected server fills the five tabs (searched, as its capabilities allow), a folder opens to its children
     * (each DIDL class as the app's own type; a plain audio item as a song), and the search view searches it.
     */
    @Test
    public void selectedServerFillsTheTabsOpensFoldersAndIsSearched() throws Exception {
        // The tree is: a StorageFolder Music under root 0, holding the artist Anna, the album
        // Skies, the playlist Evening Mix and the plain AudioItem Memo. The two tracks sit inside
        // Skies.
        MediaServerStandIn directory = new MediaServerStandIn()
                .add(at(new StorageFolder(), "music", "0", "Music"))
                .add(at(new MusicArtist(), "anna", "music", "Anna"))
                .add(at(new MusicAlbum(), "skies", "music", "Skies"))
                .add(at(new PlaylistContainer(), "evening", "music", "Evening Mix"))
                .add(track("blue", "skies", "Blue Morning", "Anna", "Skies"))
                .add(track("red", "skies", "Red Evening", "Anna", "Skies"))
                .add(at(new AudioItem(), "memo", "music", "Memo"));
        try (LoopbackDeviceHost server = directory.start("Stand-in Server", "standin-server")) {
            MainActivity main = UpnpStandInHost.startMainOnWifi(folder.getRoot());
            assertTrue(UpnpStandInHost.discovered(() -> UpnpStandInHost.spinnerPosition(main, "Stand-in Server") >= 0));
            ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(UpnpStandInHost.spinnerPosition(main, "Stand-in Server"));

            // The tabs in order are artists, albums, songs, playlists and folders. Each check
            // waits until the tab's list contains the named titles.
            listWith(tab(main, 0), "Anna");
            listWith(tab(main, 1), "Skies");
            listWith(tab(main, 2), "Blue Morning", "Red Evening");
            listWith(tab(main, 3), "Evening Mix");
            AbsListView folders = listWith(tab(main, 4), "Music");
            assertTrue(object(folders, "Music") instanceof FolderContainer);
            // This turns Music's index among titled rows into a list position, assuming any
            // untitled rows come first. For example, one leading row, Music at titled index 0 and
            // a count of 2 give position 1.
            folders.performItemClick(null, titles(folders).indexOf("Music") + folders.getCount() - titles(folders).size(), 0);
            // The tab's fragment is fetched again after the click, and the same tab now lists
            // Music's four children.
            AbsListView music = listWith(tab(main, 4), "Anna", "Skies", "Evening Mix", "Memo");
            assertTrue(object(music, "Anna") instanceof Artist);
            assertTrue(object(music, "Skies") instanceof Album);
            assertTrue(object(music, "Evening Mix") instanceof PlayList);
            // The plain AudioItem is shown as a Song, not as a container.
            assertTrue(object(music, "Memo") instanceof Song);

            MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
            item.expandActionView();
            // This lets the expanded action view settle before a query is set on it.
            idleUntil(() -> true);
            ((SearchView) item.getActionView()).setQuery("evening", true);
            Fragment results = main.getSupportFragmentManager().findFragmentByTag("SearchResults");
            AbsListView found = listWith(results, "Red Evening");
            // Exactly one titled result means Evening Mix, whose title also contains the word, is
            // not among the titled results.
            assertEquals(1, titles(found).size());
        }
    }
}
