package com.fenvivan.dockandshare.details;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.UnavailableDevice;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test scaffolding: a media server that answers from lists and records edits, and a host screen. */
class FragmentTestSupport {

    static class TestDevice extends UnavailableDevice {
        final List<String> calls = new ArrayList<String>();
        final ArrayList<MediaSourceItem> songs = new ArrayList<MediaSourceItem>();
        boolean editsFail;
        private static long nextSongId = 1000;

        TestDevice(Context context, String id, int songCount) {
            super(context, id);
            for (int i = 1; i <= songCount; i++) {
                songs.add(new Song(this, String.valueOf(nextSongId++), "Album", id + "-al", "Artist", id + "-ar", "Song " + i,
                        180000, i, 1000, "audio/mpeg", "/music/" + i + ".mp3"));
            }
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        private ServerResponse answer(String call) {
            calls.add(call);
            ServerResponse response = new ServerResponse();
            if (editsFail) {
                response.setErrorInfo(new Exception("refused"), -1);
            }
            return response;
        }

        @Override
        protected ServerResponse sendGetSongs(int offset, int count) {
            ServerResponse response = new ServerResponse();
            response.mediaSourceItems = new ArrayList<MediaSourceItem>(songs);
            return response;
        }

        @Override
        protected ServerResponse sendGetContainerSongs(MediaSourceContainer container, int offset, int count) {
            return sendGetSongs(offset, count);
        }

        @Override
        protected ServerResponse sendGetAlbums(int offset, int count) {
            ServerResponse response = new ServerResponse();
            response.availableAlbums = new ArrayList<Album>();
            response.availableAlbums.add(new Album(this, getId() + "-al", "Album", "Artist", songs.size()));
            return response;
        }

        @Override
        public ServerResponse sendReorderPlaylistItem(String playlistId, int oldIndex, int newIndex) {
            return answer("reorder " + playlistId + " " + oldIndex + " " + newIndex);
        }

        @Override
        protected ServerResponse sendAddToPlaylist(String playlistId, ArrayList<? extends MediaSourceItem> items) {
            return answer("add " + playlistId + " " + items.size());
        }

        @Override
        protected ServerResponse sendCreatePlaylist(String name, ArrayList<? extends MediaSourceItem> items) {
            return answer("create " + name + " " + items.size());
        }
    }

    /** Stands where MainActivity hosts the fragments; it records the repeat and shuffle icons. */
    public static class TestHost extends AppCompatActivity implements BrowseFragmentListener {
        String icons;

        @Override
        protected void onCreate(Bundle state) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(state);
        }

        <T extends Fragment> T show(T fragment) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            return fragment;
        }

        public void showPlaylistSelection() {}
        public void onPrimaryAction(String src) {}
        public void onSecondaryAction(String src) {}
        public void clearSearchFocus() {}
        public void disableControls() {}
        public void enableControls() {}
        public void updateRepeatShuffleIcons(boolean shuffle, boolean repeat) { icons = "shuffle=" + shuffle + " repeat=" + repeat; }
        public int getCurrentTabIndex() { return 0; }
        public int getCachedSetting() { return 0; }
        public boolean isAnimatingDetails() { return false; }
        public void setPagingLocked(boolean locked) {}
        public void showMusicDetails(MediaSourceContainer container, boolean wasShowing) {}
        public void closeMusicDetails(boolean animated) {}
    }

    /** Makes a fresh device the browsed one, with playback on this phone. */
    static TestDevice select(Context context, String id) {
        TestDevice device = new TestDevice(context, id, 3);
        DockShareManager manager = DockShareManager.obtain(context);
        manager.setSelectedDevice(device);
        manager.resetToLocalSource();
        return device;
    }

    static TestHost host() {
        return Robolectric.setupActivity(TestHost.class);
    }

    /** Runs the main looper until the background tasks have answered. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
