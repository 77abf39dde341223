/*
 * Starts the app on a temporary folder of generated songs and drives the main screen as a user
 * would. It covers tab lists, paging, search and suggestions, playlists, album details, shuffle
 * and folder browsing. Helpers switch tabs, wait for a list to reach a row count and read the
 * current item. They also read playlist titles straight from MediaLibrary, so those checks do not
 * depend on what a list shows. Waits go through TestHost.idleUntil, whose false result fails the
 * surrounding assert. Private AbsListView fields are read by reflection to call scroll and choice
 * callbacks directly.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Caching.AlbumArtCache;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.adapters.SearchResultsAdapter;
import com.fenvivan.dockandshare.details.MusicDetailsFragment;
import com.fenvivan.dockandshare.details.PlayListFragment;
import com.fenvivan.dockandshare.details.SongListFragment;
import com.fenvivan.dockandshare.media.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The phone's library, used from the main screen as the app joins it (MainActivity, DockShareManager, LocalMediaSource, MediaLibrary). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Any file the shadow player opens reports 100000 ms and no preparation delay, so playing
        // any generated song can proceed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The tests of this class share one process: lists an earlier test loaded stay in the app's list cache.
        AlbumArtCache.getInstance(RuntimeEnvironment.getApplication()).flushListCache();
    }

    private MainActivity startWithSongs() throws Exception {
        // Three songs: two by Anna on Skies and one by Bert on Lands, written before startMain so
        // the first scan finds them. The tests expect the Songs tab in title order: Blue Morning,
        // Green Field, Red Evening.
        TestHost.wav(folder.getRoot(), "a.wav", 1, "Blue Morning", "Anna", "Skies");
        TestHost.wav(folder.getRoot(), "b.wav", 1, "Red Evening", "Anna", "Skies");
        TestHost.wav(folder.getRoot(), "c.wav", 1, "Green Field", "Bert", "Lands");
        return TestHost.startMain(folder.getRoot());
    }

    private static Fragment tab(MainActivity main, int index) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        // false turns off smooth scrolling, so the page becomes current at once.
        pager.setCurrentItem(index, false);
        TestHost.idleUntil(() -> true);
        // getCachedFragment gives the fragment the adapter made for that page; callers cast it to
        // the tab's own fragment type.
        return ((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(index);
    }

    private static AbsListView filledList(Fragment fragment, int count) throws Exception {
        // count includes rows that are not songs, such as the Songs tab's shuffle row. For
        // example, 4 for three songs means the three songs plus the shuffle row.
        AbsListView list = TestHost.findList(fragment.getView());
        assertNotNull(list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getCount() >= count));
        return list;
    }

    private static MediaSourceItem playing() {
        // Null while nothing is current; callers compare it by equals or by title.
        return DockShareManager.current().getActiveSource().getStatus().getCurrentMediaItem();
    }

    /**
     * Job 1: each tab fills from the MediaStore; album art loads (a placeholder here); scrolling down loads the next
     * page of songs, once however often it is scrolled while it loads, and then the page after it.
     */
    @Test
    public void tabsFillWithTheLibraryAndPage() throws Exception {
        // 401 songs alternating between Anna on Skies and Bert on Lands give two artists and two
        // albums. Zero-padded names keep title order numeric, so Song 200 follows Song 199.
        for (int i = 0; i < 401; i++) {
            TestHost.wav(folder.getRoot(), String.format("s%03d.wav", i), 1, String.format("Song %03d", i), i % 2 == 0 ? "Anna" : "Bert", i % 2 == 0 ? "Skies" : "Lands");
        }
        MainActivity main = TestHost.startMain(folder.getRoot());
        assertEquals(2, filledList(tab(main, 0), 2).getAdapter().getCount());
        AbsListView albums = filledList(tab(main, 1), 2);
        assertEquals(2, albums.getAdapter().getCount());
        ImageView art = (ImageView) albums.getChildAt(0).findViewById(R.id.lvAlbums_ivAlbumImg);
        assertTrue(TestHost.idleUntil(() -> art.getDrawable() != null));
        // The Playlists tab only needs an adapter here; there are no playlists yet, so the minimum
        // count is 0.
        filledList(tab(main, 3), 0);
        // Folders: the five root folders (albums, artists, files, genres, all songs).
        assertEquals(5, filledList(tab(main, 4), 5).getCount());

        // Songs: the shuffle row, the first page of 200 and the loading footer; the end of the list asks for the rest.
        AbsListView songs = filledList(tab(main, 2), 201);
        // Position 0 is the shuffle row, so the first page of songs fills positions 1 to 200 and
        // the loading footer sits at 201.
        assertEquals("Song 000", ((MediaSourceItem) songs.getItemAtPosition(1)).getTitle());
        // The list's own scroll listener, read from the private field so scrolling can be
        // simulated without moving the list.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(songs, "mOnScrollListener");
        // First visible row 195 with 7 visible rows reaches position 201, the footer. The second
        // identical call, made while that page loads, must not ask for another page.
        scroll.onScroll(songs, 195, 7, songs.getCount());
        scroll.onScroll(songs, 195, 7, songs.getCount());
        assertTrue(TestHost.idleUntil(() -> songs.getItemAtPosition(201) instanceof MediaSourceItem));
        assertEquals("Song 200", ((MediaSourceItem) songs.getItemAtPosition(201)).getTitle());
        // The last page is short: it ends the list, which holds the shuffle row and each song once.
        scroll.onScroll(songs, 395, 7, songs.getCount());
        // The third call has 395 + 7 = 402 reaching the end again. 401 songs are pages of 200, 200
        // and 1, so the short last page removes the footer and the count is 1 + 401 = 402.
        assertTrue(TestHost.idleUntil(() -> songs.getItemAtPosition(401) instanceof MediaSourceItem));
        assertEquals("Song 400", ((MediaSourceItem) songs.getItemAtPosition(401)).getTitle());
        assertEquals(402, songs.getCount());
    }

    /** Job 3: the search view lists the matching artists, albums and songs, suggests titles, and an empty result gives the code's message; a voice search plays a match. */
    @Test
    public void searchListsMatchesSuggestsAndPlaysFromVoice() throws Exception {
        MainActivity main = startWithSongs();
        // Loading the Songs tab first puts the three titles into the loaded lists that the later
        // suggestion query reads.
        filledList(tab(main, 2), 4);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        TestHost.idleUntil(() -> true);
        SearchView search = (SearchView) item.getActionView();
        // true submits the query, which adds the SearchResults fragment.
        search.setQuery("anna", true);
        Fragment results = main.getSupportFragmentManager().findFragmentByTag("SearchResults");
        assertNotNull(results);
        AbsListView list = TestHost.findList(results.getView());
        // A header and the artist; then headers are added per type of the album and songs found.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getCount() > 0));
        assertEquals("Anna", ((SearchResultsAdapter.SearchResult) list.getItemAtPosition(1)).getObject().getTitle());

        search.setQuery("zzz", true);
        TextView empty = (TextView) results.getView().findViewById(R.id.tvEmptyList);
        // zzz matches nothing, so the list empties and the empty view shows the no_music_found
        // text.
        assertTrue(TestHost.idleUntil(() -> list.getCount() == 0));
        assertEquals(main.getString(R.string.no_music_found), empty.getText().toString());

        // Suggestions come from the lists the app has loaded, asked for as the search view's SearchManager
        // asks with the app's searchable config (the typed text as the last path segment).
        Cursor c = main.getContentResolver().query(Uri.parse("content://com.fenvivan.dockandshare.suggestions/search_suggest_query/blu"), null, null, null, null);
        assertTrue(c.moveToFirst());
        // The suggestion comes back in lower case: blue morning for the prefix blu.
        assertEquals("blue morning", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "green field");
        // The voice intent is delivered to the running screen through onNewIntent, and the wait
        // ends once Green Field is current.
        main.onNewIntent(voice);
        assertTrue(TestHost.idleUntil(() -> playing() != null && "Green Field".equals(playing().getTitle())));
    }

    /** Job 6: checked songs make a new playlist; it is renamed (a blank name is dropped), a song is added, removed, reordered, and it is deleted. */
    @Test
    public void playlistsAreMadeEditedAndDeleted() throws Exception {
        MainActivity main = startWithSongs();
        AbsListView songs = filledList(tab(main, 2), 4);
        // Rows 1 and 2 are the first two songs, Blue Morning and Green Field, which become the
        // playlist's songs in that order.
        songs.setItemChecked(1, true);
        songs.setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(songs, "mChoiceActionMode");
        // Both are private AbsListView fields, read so the action mode's add-to-playlist item can
        // be pressed directly.
        AbsListView.MultiChoiceModeListener choice = ReflectionHelpers.getField(songs, "mMultiChoiceModeCallback");
        choice.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_action_add_to_playlist));
        TestHost.idleUntil(() -> true);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PlayListSelection");
        View form = picker.getDialog().findViewById(R.id.et_playListName);
        // The wait is for the name field to become visible before text is typed into it.
        assertTrue(TestHost.idleUntil(() -> form.getVisibility() == View.VISIBLE));
        ((EditText) form).setText("Trip");
        picker.getDialog().findViewById(R.id.btnCreatePlaylist).performClick();
        // The new playlist is checked in MediaLibrary, not in a list on screen.
        assertTrue(TestHost.idleUntil(() -> MediaLibrary.getPlaylists(main, null, null, 0, 10).size() == 1));
        PlayList trip = MediaLibrary.getPlaylists(main, null, null, 0, 10).get(0);
        assertEquals("Trip", trip.getTitle());
        assertEquals(Arrays.asList("Blue Morning", "Green Field"), titles(main, trip));

        // Rename from the Playlists tab's menu: a blank name changes nothing, a new one is saved.
        AbsListView lists = filledList(tab(main, 3), 1);
        // The first round saves Road. The blank name in the second round must leave Road
        // unchanged, which the same wait checks after both rounds.
        for (String name : new String[] {"Road", " "}) {
            playlistMenu(main, lists, R.id.cmenu_changeplaylistname);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(TestHost.idleUntil(() -> "Road".equals(MediaLibrary.getPlaylists(main, null, null, 0, 10).get(0).getTitle())));
        }

        // The Songs tab's row menu adds a song to the existing playlist, picked in the dialog.
        songs = filledList(tab(main, 2), 4);
        SongListFragment songTab = (SongListFragment) tab(main, 2);
        // Child 3 is the third song, Red Evening, since the shuffle row is child 0.
        songTab.onOverflowClick(songs.getChildAt(3).findViewById(R.id.imgOverflow));
        songTab.onMenuItemClick(new RoboMenuItem(R.id.cmenu_addtoplaylist));
        TestHost.idleUntil(() -> true);
        DialogFragment picker2 = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PlayListSelection");
        AbsListView choices = (AbsListView) picker2.getDialog().findViewById(R.id.lvPlaylists);
        assertTrue(TestHost.idleUntil(() -> choices.getVisibility() == View.VISIBLE && choices.getCount() == 2));
        // Two choices are listed, and picking position 1 adds the song to Road (the former Trip).
        // The song is appended after its two songs.
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        assertTrue(TestHost.idleUntil(() -> titles(main, trip).size() == 3));
        assertEquals(Arrays.asList("Blue Morning", "Green Field", "Red Evening"), titles(main, trip));
        // Adding a song leaves the renamed title as it was.
        assertEquals("Road", MediaLibrary.getPlaylists(main, null, null, 0, 10).get(0).getTitle());

        // In the playlist's details a song is dragged to the end and one is swiped away.
        PlayListFragment listTab = (PlayListFragment) tab(main, 3);
        lists = filledList(listTab, 1);
        listTab.onOverflowClick(lists.getChildAt(0).findViewById(R.id.imgOverflow));
        // Opens the details pager: page 1 holds the playlist, and page 0 is the blank page to its
        // left.
        listTab.onMenuItemClick(new RoboMenuItem(R.id.cmenu_viewplaylist));
        ViewPager details = (ViewPager) main.findViewById(R.id.pagerAlbums);
        assertTrue(TestHost.idleUntil(() -> details.getAdapter() != null
                && ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1) != null));
        MusicDetailsFragment page = (MusicDetailsFragment) ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1);
        AbsListView members = filledList(page, 4);
        // Moves the first song to index 2, so Blue Morning, Green Field, Red Evening becomes Green
        // Field, Red Evening, Blue Morning.
        page.onItemMoved(0, 2);
        assertTrue(TestHost.idleUntil(() -> titles(main, trip).equals(Arrays.asList("Green Field", "Red Evening", "Blue Morning"))));
        // Dismissing one row leaves two songs; which song went is not checked.
        page.onItemsDismissed((ListView) members, new int[] {1});
        assertTrue(TestHost.idleUntil(() -> titles(main, trip).size() == 2));
        // Closes the details so the delete menu is opened from the Playlists tab's own rows.
        main.closeMusicDetails(false);

        // Deleting asks first; yes deletes it.
        playlistMenu(main, filledList(tab(main, 3), 1), R.id.cmenu_deleteplaylist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until MediaLibrary lists no playlists at all.
        assertTrue(TestHost.idleUntil(() -> MediaLibrary.getPlaylists(main, null, null, 0, 10).isEmpty()));
    }

    /**
     * Opens the overflow menu of the Playlists tab's first row and picks the given item, as a
     * user's taps would.
     */
    private static void playlistMenu(MainActivity main, AbsListView lists, int item) throws Exception {
        PlayListFragment listTab = (PlayListFragment) tab(main, 3);
        listTab.onOverflowClick(lists.getChildAt(0).findViewById(R.id.imgOverflow));
        listTab.onMenuItemClick(new RoboMenuItem(item));
        TestHost.idleUntil(() -> true);
    }

    /**
     * Only MediaSourceItem rows are collected, so headers and footers are skipped; a list with no
     * adapter gives an empty result.
     */
    private static List<String> titlesIn(AbsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MediaSourceItem) titles.add(((MediaSourceItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * Reads the playlist's songs from MediaLibrary by id, so the order is the stored order rather
     * than a list's.
     */
    private static List<String> titles(MainActivity main, PlayList list) {
        List<String> titles = new ArrayList<>();
        for (Song song : MediaLibrary.getPlaylistSongs(main, null, list.getId(), 0, 10)) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Job 2: a tapped album opens its details; a song played from them plays; a swipe to the blank page closes them. */
    @Test
    public void albumOpensDetailsPlaysAndSwipesAway() throws Exception {
        MainActivity main = startWithSongs();
        AbsListView albums = filledList(tab(main, 1), 2);
        // Taps the first album; its details open in the pagerAlbums pager at page 1.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        ViewPager details = (ViewPager) main.findViewById(R.id.pagerAlbums);
        assertTrue(TestHost.idleUntil(() -> details.getAdapter() != null
                && ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1) != null));
        Fragment page = ((MainActivity.ContainerPagerAdapter) details.getAdapter()).getCachedFragment(1);
        AbsListView list = filledList(page, 2);
        // The last row is taken as one of the album's songs and played; the wait compares it with
        // the current item by equals.
        int last = list.getCount() - 1;
        MediaSourceItem song = (MediaSourceItem) list.getItemAtPosition(last);
        list.performItemClick(list.getChildAt(last), last, 0);
        assertTrue(TestHost.idleUntil(() -> song.equals(playing())));

        // A swipe to the blank page left of the details closes them.
        assertTrue(details.beginFakeDrag());
        // Dragging right by a full width moves the pager back to the blank page 0, which hides the
        // details.
        details.fakeDragBy(details.getWidth());
        details.endFakeDrag();
        assertTrue(TestHost.idleUntil(() -> details.getVisibility() == View.GONE));
    }

    /** Job 7: the Songs tab's shuffle row plays all songs shuffled; its menu shuffles by artist and by album. */
    @Test
    public void shuffleRowPlaysAllSongs() throws Exception {
        MainActivity main = startWithSongs();
        AbsListView songs = filledList(tab(main, 2), 4);
        // Row 0 is the shuffle row, and tapping it starts one of the songs.
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        assertTrue(TestHost.idleUntil(() -> playing() != null));

        SongListFragment songTab = (SongListFragment) tab(main, 2);
        for (int id : new int[] {R.id.cmenu_byartist, R.id.cmenu_byalbum}) {
            // Emptying the queue first means any later current item comes from this menu item.
            DockShareManager.current().getActiveSource().clearQueue(null).execute();
            assertTrue(TestHost.idleUntil(() -> playing() == null));
            songTab.onOverflowClick(songs.getChildAt(0).findViewById(R.id.imgOverflow));
            // The menu is opened on the shuffle row, child 0.
            assertTrue(songTab.onMenuItemClick(new RoboMenuItem(id)));
            assertTrue(TestHost.idleUntil(() -> playing() != null));
            // The queue (the main screen's panel) keeps Anna's two songs of the album Skies together.
            main.expandPanel();
            TestHost.idleUntil(() -> true);
            AbsListView queue = TestHost.findList(main.getSupportFragmentManager().findFragmentByTag("SongQueue").getView());
            // With three songs, Anna's pair is together only if Bert's Green Field is first or
            // last; index 1 would split them.
            assertTrue(TestHost.idleUntil(() -> titlesIn(queue).size() == 3));
            int bert = titlesIn(queue).indexOf("Green Field");
            assertTrue(bert == 0 || bert == 2);
        }
    }

    /** Songs checked together with the loading footer (a full page of 200 songs) play; the footer is no song. */
    @Test
    public void checkedSongsPlayWithTheFooterChecked() throws Exception {
        // 200 files make exactly one full page, so the list gets the loading footer. That gives 1
        // + 200 + 1 = 202 rows, with the footer at 201.
        for (int i = 0; i < 200; i++) {
            new File(folder.getRoot(), String.format("s%03d.mp3", i)).createNewFile();
        }
        MainActivity main = TestHost.startMain(folder.getRoot());
        AbsListView songs = filledList(tab(main, 2), 202);
        MediaSourceItem first = (MediaSourceItem) songs.getItemAtPosition(1);
        songs.setItemChecked(1, true);
        // The footer at 201 is checked together with the first song at 1; play now must still
        // start that first song.
        songs.setItemChecked(201, true);
        ActionMode mode = ReflectionHelpers.getField(songs, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener choice = ReflectionHelpers.getField(songs, "mMultiChoiceModeCallback");
        choice.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_playnow));
        assertTrue(TestHost.idleUntil(() -> first.equals(playing())));
    }

    /** Folders: a full folder (199 songs and "sub") and then its full subfolder "sub" (200 songs) show one loading footer each. */
    @Test
    public void fullFoldersShowOneLoadingFooter() throws Exception {
        // sub gets 200 songs, and the root gets 199 (a1 to a199) plus the sub folder. That is 200
        // entries at each level, one full page each.
        File sub = folder.newFolder("sub");
        for (int i = 0; i < 200; i++) {
            new File(sub, "b" + i + ".mp3").createNewFile();
            if (i > 0) new File(folder.getRoot(), "a" + i + ".mp3").createNewFile();
        }
        MainActivity main = TestHost.startMain(folder.getRoot());
        // sub is made known to TestHost.mediaStore as a folder after startup.
        TestHost.mediaStore.addFolder(sub);
        ListView list = (ListView) filledList(tab(main, 4), 5);
        // Folder ids are lower-case paths ending in a slash, which the prefix test in
        // openFolderTowards compares against.
        String target = (sub.getPath() + "/").toLowerCase();
        // Each call opens one folder on the way. The loop stops when the opened folder is the
        // root, which is the target minus its last four characters sub/. A dead end throws from
        // openFolderTowards instead of looping forever.
        while (!openFolderTowards(list, target).equals(target.substring(0, target.length() - 4))) { }
        // One footer for the full root folder, not two.
        assertEquals(1, list.getFooterViewsCount());
        // sub is full as well, and opening it must again give exactly one footer.
        openFolderTowards(list, target);
        assertEquals(1, list.getFooterViewsCount());
    }

    /** Taps the listed folder on the way to the target (or the Folders entry) and waits for its contents; returns its id. */
    private static String openFolderTowards(ListView list, String target) throws Exception {
        // Rows are tried from the top, and the first matching one is opened.
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            String id = row instanceof FolderContainer ? ((FolderContainer) row).getId() : "";
            // fileexplorer_ is the Folders entry at the top level. Any other folder is opened only
            // if its id is a prefix of the target, that is, an ancestor of it or the target
            // itself.
            if (id.equals("fileexplorer_") || (!id.isEmpty() && target.startsWith(id))) {
                // The click is given no row view; the wait is for the list to be enabled again.
                list.performItemClick(null, i, 0);
                assertTrue(TestHost.idleUntil(list::isEnabled));
                return id;
            }
        }
        throw new AssertionError("no folder towards " + target);
    }
}
