package com.fenvivan.dockandshare.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.upnp.LoopbackMediaServer;

import java.util.List;

import org.fourthline.cling.support.model.BrowseResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)

public class UpnpMediaSourceTest {
    private static final String TITLE_CLASS = "</dc:title><upnp:class>";

    private static String object(String tag, String id, String upnpClass) {
        return "<" + tag + " id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + id + TITLE_CLASS
                + upnpClass + "</upnp:class></" + tag + ">";
    }

    @Test
    public void discoveredMediaServerTurnsDidlIntoAlbumsArtistsPlaylistsAndSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DiscoveryService> controller = Robolectric.buildService(DiscoveryService.class).create();
        // Robolectric starts no service on bindService: the created service's binder is handed over.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DiscoveryService.class), controller.get().onBind(null));
        DockShareManager manager = DockShareManager.obtain(app);
        try (LoopbackMediaServer server = new LoopbackMediaServer()) {
            manager.startDiscovery();
            UpnpMediaSource source = null;
            for (int i = 0; i < 100 && source == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                for (MediaSourceDevice device : manager.getDevices2()) {
                    if (device instanceof UpnpMediaSource) {
                        source = (UpnpMediaSource) device;
                    }
                }
            }
            assertNotNull("discovered media server not added", source);

            LoopbackMediaServer.reply = new BrowseResult("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + object("container", "album", "object.container.album.musicAlbum")
                    + object("container", "artist", "object.container.person.musicArtist")
                    + object("container", "list", "object.container.playlistContainer")
                    + object("container", "folder", "object.container.storageFolder")
                    + object("item", "track", "object.item.audioItem.musicTrack")
                    + object("item", "audio", "object.item.audioItem")
                    + "</DIDL-Lite>", 6, 6);
            ServerResponse response = source.sendBrowseContainer(new FolderContainer("0", "Root", 0, source), 0, 10);
            assertTrue(response.success());
            List<MediaSourceObject> objects = response.mediaSourceObjects;
            assertEquals(6, objects.size());
            assertTrue(objects.get(0) instanceof Album);
            assertTrue(objects.get(1) instanceof Artist);
            assertTrue(objects.get(2) instanceof PlayList);
            assertTrue(objects.get(3) instanceof FolderContainer);
            assertTrue(objects.get(4) instanceof Song);
            assertTrue(objects.get(5) instanceof Song);
        } finally {
            manager.stopDiscovery();
            controller.destroy();
        }
    }
}
