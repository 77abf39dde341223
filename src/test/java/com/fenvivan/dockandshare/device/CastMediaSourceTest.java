/*
 * Browses the shared phone's library through a CastMediaSource built on the context and client
 * that SharedPhoneFixture provides. Each call is handed a Result, and run(…, r) returns the answer
 * whose fields the test reads. The test first checks queries against the three songs in the
 * fixture folder, then makes a playlist edit and reads it back. Last, it checks the album art.
 */
package com.fenvivan.dockandshare.device;

import com.fenvivan.dockandshare.TestHost.Result;
import android.graphics.Bitmap;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.playback.SharedPhoneFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job: browse the shared phone. Its library, art and playlist edits come over the protocol. */
@RunWith(RobolectricTestRunner.class)
public class CastMediaSourceTest extends SharedPhoneFixture {
    @Test
    public void controllerBrowsesTheSharedPhonesLibraryAndEditsItsPlaylists() throws Exception {
        CastMediaSource library = new CastMediaSource(context, client);
        ArrayList<MediaSourceItem> songs = songs(library);
        assertEquals("Song 1", songs.get(0).getTitle());

        Result r = new Result();
        // One album, named after the fixture folder, which holds the three songs.
        ArrayList<Album> albums = run(library.getAlbums(0, 50, r), r).availableAlbums;
        assertEquals(1, albums.size());
        assertEquals(folder.getRoot().getName(), albums.get(0).getTitle());
        assertEquals(3, run(library.getContainerSongs(albums.get(0), 0, 50, r), r).mediaSourceItems.size());
        ArrayList<Artist> artists = run(library.getArtists(0, 50, r), r).availableArtists;
        assertEquals(1, artists.size());
        FolderContainer dir = new FolderContainer(folder.getRoot().getAbsolutePath(), "music", 0, library);
        assertEquals(3, run(library.browseContainer(dir, 0, 50, r), r).mediaSourceObjects.size());
        // With type 1 the text finds exactly one object, "Song 2"; with type 2, below, the same
        // text finds nothing.
        ArrayList<MediaSourceObject> found = run(library.searchMedia("Song 2", 1, 50, r), r).mediaSourceObjects;
        assertEquals(1, found.size());
        assertEquals("Song 2", found.get(0).getTitle());
        // the same text searched for albums only is asked again, not answered from the song search
        assertEquals(0, run(library.searchMedia("Song 2", 2, 50, r), r).mediaSourceObjects.size());

        // playlist edits are allowed by the shared phone, and reach its library
        assertTrue(library.isConnected());
        // Copied out of subList, which is only a view of songs; the playlist gets the first two
        // songs.
        run(library.createPlaylistWithItems("Mix", new ArrayList<>(songs.subList(0, 2)), r), r);
        ArrayList<PlayList> playlists = run(library.getPlaylists(0, 50, r), r).availablePlayLists;
        assertEquals(1, playlists.size());
        assertEquals("Mix", playlists.get(0).getTitle());
        assertEquals(2, run(library.getContainerSongs(playlists.get(0), 0, 50, r), r).mediaSourceItems.size());
        // a browsed playlist shows a song added after the browse
        assertEquals(2, run(library.browseContainer(playlists.get(0), 0, 50, r), r).mediaSourceObjects.size());
        // The third song is added after the first browse, so the count of 3 that follows can only
        // come from asking again.
        run(library.addToPlaylist(playlists.get(0).getId(), songs.get(2), r), r);
        assertEquals(3, run(library.browseContainer(playlists.get(0), 0, 50, r), r).mediaSourceObjects.size());
        // the album's art comes over the art port
        Bitmap art = library.getBitmap(albums.get(0), 100, 100);
        assertNotNull(art);
        // The bitmap comes back 40 wide although 100 by 100 was asked for.
        assertEquals(40, art.getWidth());
    }
}
