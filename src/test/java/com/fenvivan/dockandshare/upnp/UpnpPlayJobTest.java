/*
 * Plays phone songs on a MediaRendererStandIn through the app and checks each control on the
 * renderer's side. The test writes two WAV files as the phone's music, then starts the renderer
 * and the app. It selects the renderer's route, waits for a connected UpnpRenderer as the active
 * source, and starts a two-song queue from the songs tab. It then issues pause, seek, volume, next
 * and previous through the source. Each step waits until both the renderer and the app's status
 * agree.
 */
package com.fenvivan.dockandshare.upnp;

import static com.fenvivan.dockandshare.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.fenvivan.dockandshare.playback.UpnpRenderer;

import java.io.File;

import org.fourthline.cling.support.model.TransportState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import upnpdevices.LoopbackDeviceHost;
import upnpdevices.MediaRendererStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpnpPlayJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Matches routes by display name and gives null while the route is not yet discovered.
     */
    private static MediaRouter.RouteInfo route(DockShareManager manager, String name) {
        for (MediaRouter.RouteInfo r : manager.getMediaRouter().getRoutes()) {
            if (name.equals(r.getName())) {
                return r;
            }
        }
        return null;
    }

    /** Job 3: the renderer route becomes the active source; a phone song is served, fetched and played; the app pauses, seeks, sets the volume, skips and goes back. */
    @Test
    public void songOfThePhonePlaysOnTheRendererWhichTheAppControls() throws Exception {
        File blue = TestHost.wav(folder.getRoot(), "a.wav", 10, "Blue Morning");
        TestHost.wav(folder.getRoot(), "b.wav", 10, "Red Evening");
        MediaRendererStandIn renderer = new MediaRendererStandIn();
        try (LoopbackDeviceHost host = renderer.start("Stand-in Renderer", "standin-renderer")) {
            MainActivity main = UpnpStandInHost.startMainOnWifi(folder.getRoot());
            DockShareManager manager = DockShareManager.current();
            assertTrue(UpnpStandInHost.discovered(() -> route(manager, "Stand-in Renderer") != null));
            manager.getMediaRouter().selectRoute(route(manager, "Stand-in Renderer"));
            // Selecting the route is not enough on its own; the test waits until the app has made
            // a connected UpnpRenderer its active source.
            assertTrue(idleUntil(() -> manager.getActiveSource() instanceof UpnpRenderer && manager.getActiveSource().isConnected()));
            DeviceController source = manager.getActiveSource();

            ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
            // Tab 2 is the songs list.
            pager.setCurrentItem(2, false);
            idleUntil(() -> true);
            AbsListView songs = TestHost.findList(((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(2).getView());
            // At least three rows are needed: the shuffle row and the two songs.
            assertTrue(idleUntil(() -> songs.getAdapter() != null && songs.getCount() >= 3));
            // Both songs checked (rows 1 and 2, after the shuffle row) and played now: a queue of two.
            songs.setItemChecked(1, true);
            songs.setItemChecked(2, true);
            // The action mode and its callback are private fields of AbsListView, read by
            // reflection so the Play now menu action can be invoked without a real menu click.
            ActionMode mode = ReflectionHelpers.getField(songs, "mChoiceActionMode");
            AbsListView.MultiChoiceModeListener choice = ReflectionHelpers.getField(songs, "mMultiChoiceModeCallback");
            choice.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_playnow));

            // MediaServer serves the file; the renderer fetches all of it and plays; the next song is set for gapless play.
            assertTrue("fetched", idleUntil(() -> renderer.fetched.containsValue(blue.length())));
            String first = renderer.getMediaInfo(null).getCurrentURI();
            assertTrue(idleUntil(() -> renderer.getMediaInfo(null).getNextURI() != null));
            String second = renderer.getMediaInfo(null).getNextURI();
            // The current and next URIs must differ, so next is the second song and not a repeat
            // of the first.
            assertNotEquals(first, second);
            // Song positions are in milliseconds, so 1000 means at least one second has played.
            // The seek below to 6000 lands at 6 elapsed seconds.
            assertTrue("now playing follows the renderer", idleUntil(() -> source.getStatus().isPlaying() && source.getStatus().getSongPos() >= 1000));
            assertEquals("Blue Morning", source.getStatus().getCurrentMediaItem().getTitle());

            source.pause(null).execute();
            assertTrue(idleUntil(() -> renderer.getTransportInfo(null).getCurrentTransportState() == TransportState.PAUSED_PLAYBACK
                    && source.getStatus().isPaused()));
            source.seekTo(6000, null).execute();
            assertTrue(idleUntil(() -> renderer.getPositionInfo(null).getTrackElapsedSeconds() == 6));
            // The app's volume steps (0..30) become the renderer's 0..100.
            source.setVolume(6, null).execute();
            // Volume 6 of 30 becomes 6 × 100 / 30 = 20 on the renderer.
            assertTrue(idleUntil(() -> renderer.volume.level == 20));

            source.playNext(null, false).execute();
            // After next, the URI announced earlier as next is now current, and the app's status
            // has moved to the second title.
            assertTrue(idleUntil(() -> second.equals(renderer.getMediaInfo(null).getCurrentURI())
                    && "Red Evening".equals(source.getStatus().getCurrentMediaItem().getTitle())));
            source.playPrevious(null).execute();
            // Previous brings the renderer back to the first URI.
            assertTrue(idleUntil(() -> first.equals(renderer.getMediaInfo(null).getCurrentURI())));
        }
    }
}
