package com.fenvivan.dockandshare.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric, because jUPnP's model asks android.os.Build whether it runs on Android. */
@RunWith(RobolectricTestRunner.class)
public class BrowseActionTest {
    private static final String NS = " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"";
    private static final String DIDL_NS = " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"";

    private static String container(String id, String upnpClass, String extra) {
        return "<container id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + id + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>" + extra + "</container>";
    }

    @Test
    public void searchResultIsReadWithTheStorageParser() throws Exception {
        LoopbackMediaServer.reply = new BrowseResult("<DIDL-Lite" + DIDL_NS + NS + ">"
                + container("album", "object.container.album.musicAlbum", "")
                + container("artist", "object.container.person.musicArtist", "")
                + container("list", "object.container.playlistContainer", "<upnp:storageUsed>12.5</upnp:storageUsed>")
                + "<item id=\"song\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>", 4, 4);
        final DIDLContent[] got = new DIDLContent[1];
        new SearchAction(LoopbackMediaServer.directory(), "0", "upnp:class derivedfrom \"object\"", "*", 0L, 10L) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) { got[0] = didl; }

            @Override
            public void updateStatus(Search.Status status) { }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) { }
        }.run();
        DIDLContent didl = got[0];
        assertNotNull("a storage value that is no number failed the whole result", didl);
        assertTrue(didl.getContainers().get(0) instanceof MusicAlbum);
        assertTrue(didl.getContainers().get(1) instanceof MusicArtist);
        assertTrue(didl.getContainers().get(2) instanceof PlaylistContainer);
        assertEquals(Long.valueOf(0), didl.getContainers().get(2).getFirstPropertyValue(DIDLObject.Property.UPNP.STORAGE_USED.class));
        assertTrue(didl.getItems().get(0) instanceof MusicTrack);
    }

    /** Runs a Browse and returns the content received, or null after a failure. */
    private static DIDLContent browse() throws Exception {
        final DIDLContent[] got = new DIDLContent[1];
        final String[] failed = new String[1];
        new BrowseAction(LoopbackMediaServer.directory(), "0", BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10L) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) { got[0] = didl; }

            @Override
            public void updateStatus(Browse.Status status) { }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                failed[0] = invocation.getFailure().getMessage();
            }
        }.run();
        assertTrue(got[0] == null || failed[0] == null);
        return got[0];
    }

    @Test
    public void browseRetriesAnEmptyParseOnlyWhenTheServerReturnedObjects() throws Exception {
        // Without the DIDL-Lite namespace the items are not seen, until the result is wrapped again.
        String noDefaultNamespace = "<DIDL-Lite" + NS + ">"
                + "<item id=\"song\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>";
        LoopbackMediaServer.reply = new BrowseResult(noDefaultNamespace, 1, 1);
        assertEquals(1, browse().getItems().size());
        LoopbackMediaServer.reply = new BrowseResult(noDefaultNamespace, 0, 0);
        assertEquals(0, browse().getItems().size());
        // A result that is no XML reaches failure, not received.
        LoopbackMediaServer.reply = new BrowseResult("<DIDL-Lite", 1, 1);
        assertNull(browse());
    }
}
