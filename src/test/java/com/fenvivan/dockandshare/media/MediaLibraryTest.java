/*
 * Exercises MediaLibrary queries against MediaStoreStandIn, a content provider registered under
 * the "media" authority. The store is filled either by scanning WAV files that TestHost.wav writes
 * into a temporary folder, or by inserting rows through the content resolver. Tests cover song
 * listing and paging, playlist dates and reuse of playlist names, and artist art read through
 * LocalMediaSource.getBitmap from an album art URI. setUp registers a fresh provider for each
 * test.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreStandIn;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.device.LocalMediaSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private MediaStoreStandIn store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // After this registration, content resolver calls on the "media" authority, including
        // MediaStore's URIs, reach this provider.
        store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Test
    public void songsAreMusicOnlySortedByTitleWithSizeAndDurationInPlace() throws Exception {
        // "beta" is written to the first file yet must come second, so the order comes from the
        // titles and not the files. Alpha, given 1, is later checked to last 1000 ms.
        TestHost.wav(folder.getRoot(), "1.wav", 2, "beta", "Artist B", "Album B");
        File alpha = TestHost.wav(folder.getRoot(), "2.wav", 1, "Alpha", "Artist A", "Album A");
        store.addFolder(folder.getRoot());
        // A row with IS_MUSIC 0 is inserted next to the two scanned songs. The count of 2 below
        // shows non-music rows are left out.
        ContentValues ringtone = new ContentValues();
        ringtone.put(MediaStore.Audio.Media.TITLE, "ringtone");
        ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);

        // The two numeric arguments are a start row and a count. Start 0 with count 10 returns
        // both songs, and start 1 below returns only the second.
        ArrayList<Song> songs = MediaLibrary.getAllSongs(context, null, 0, 10);
        assertEquals(2, songs.size());
        Song first = songs.get(0);
        assertEquals("Alpha", first.getTitle());
        assertEquals("Album A", first.getAlbum());
        assertEquals("Artist A", first.getArtist());
        // The file size reported for the song must equal the bytes actually written to disk.
        assertEquals(alpha.length(), first.getNativeResourceInfo().getFilesize());
        assertEquals(1000, first.getNativeResourceInfo().getDuration());

        // Paging: row 1 onwards.
        ArrayList<Song> page = MediaLibrary.getAllSongs(context, null, 1, 10);
        assertEquals(1, page.size());
        assertEquals("beta", page.get(0).getTitle());
    }

    @Test
    public void playlistDatesAreMillisecondsAndNamesAreReusedIgnoringCase() {
        ContentValues roadTrip = new ContentValues();
        roadTrip.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // MediaStore playlist dates are in seconds. The asserts below expect them multiplied by
        // 1000, so 1000 becomes 1000000 ms and 2000 becomes 2000000 ms.
        roadTrip.put(MediaStore.Audio.Playlists.DATE_ADDED, 1000);
        roadTrip.put(MediaStore.Audio.Playlists.DATE_MODIFIED, 2000);
        context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, roadTrip);

        PlayList list = MediaLibrary.getPlaylists(context, null, null, 0, 10).get(0);
        assertEquals("Road trip", list.getTitle());
        assertEquals(1000000L, list.dateAdded.getTime());
        assertEquals(2000000L, list.lastUpdate.getTime());

        // Creating "PARTY" after "Party" returns the same id instead of a new playlist. The total
        // of 2 is "Road trip" plus one "Party".
        String id = MediaLibrary.createPlaylist(context, "Party");
        assertEquals(id, MediaLibrary.createPlaylist(context, "PARTY"));
        assertEquals(2, MediaLibrary.getPlaylists(context, null, null, 0, 10).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void artistArtFromTheOnlyAlbumWithArtFillsThePicture() throws Exception {
        TestHost.wav(folder.getRoot(), "1.wav", 1, "One", "Artist", "Album One");
        TestHost.wav(folder.getRoot(), "2.wav", 1, "Two", "Artist", "Album Two");
        store.addFolder(folder.getRoot());
        LocalMediaSource device = new LocalMediaSource(context);
        // Both scanned songs share "Artist", so the single artist has two albums.
        Artist artist = MediaLibrary.getArtists(context, device, null, 0, 10).get(0);
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first album has art, the last one none.
        String first = MediaLibrary.getArtistAlbumIds(context, artist.getBitmapId()).get(0);
        // Art is registered only for the first album id, through the albumart URI with that id
        // appended; the second album gets no stream.
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(first));
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(art, () -> new ByteArrayInputStream(png.toByteArray()));

        // Pixel x=30 lies in the right half of the 40 by 40 picture. Red there shows the one album
        // with art fills the whole picture rather than only its share.
        assertEquals(Color.RED, device.getBitmap(artist, 40, 40).getPixel(30, 20));
    }
}
