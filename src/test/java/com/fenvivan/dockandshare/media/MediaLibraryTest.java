package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    private Context context;
    private TestMediaStoreProvider store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = TestMediaStoreProvider.register();
    }

    @Test
    public void songsAreMusicOnlySortedByTitleWithSizeAndDurationInPlace() {
        store.addSong("beta", "Album B", "Artist B", 200000, 2, 4000000, "/music/b.mp3", 1);
        store.addSong("Alpha", "Album A", "Artist A", 180000, 1, 3000000, "/music/a.mp3", 1);
        store.addSong("ringtone", "x", "x", 1000, 0, 10, "/ring.ogg", 0);

        ArrayList<Song> songs = MediaLibrary.getAllSongs(context, null, 0, 10);
        assertEquals(2, songs.size());
        Song first = songs.get(0);
        assertEquals("Alpha", first.getTitle());
        assertEquals("Album A", first.getAlbum());
        assertEquals("Artist A", first.getArtist());
        assertEquals(3000000, first.getNativeResourceInfo().getFilesize());
        assertEquals(180000, first.getNativeResourceInfo().getDuration());

        // Paging: row 1 onwards.
        ArrayList<Song> page = MediaLibrary.getAllSongs(context, null, 1, 10);
        assertEquals(1, page.size());
        assertEquals("beta", page.get(0).getTitle());
    }

    @Test
    public void playlistDatesAreMillisecondsAndNamesAreReusedIgnoringCase() {
        store.addPlaylist("Road trip", 1000, 2000);

        PlayList list = MediaLibrary.getPlaylists(context, null, null, 0, 10).get(0);
        assertEquals("Road trip", list.getTitle());
        assertEquals(1000000L, list.dateAdded.getTime());
        assertEquals(2000000L, list.lastUpdate.getTime());

        String id = MediaLibrary.createPlaylist(context, "Party");
        assertEquals(id, MediaLibrary.createPlaylist(context, "PARTY"));
        assertEquals(2, MediaLibrary.getPlaylists(context, null, null, 0, 10).size());
    }
}
