/*
 * Tests how the app's BrowseAction and SearchAction read a ContentDirectory answer, without any
 * device on the network. Each test builds an action against the service described by
 * MediaServerStandIn's annotations and overrides received and failure to capture what arrives. It
 * then hands the action a crafted Result and NumberReturned through answer. Single-element arrays
 * carry the captured content out of the anonymous callbacks, because those can only capture
 * effectively final locals.
 */
package com.fenvivan.dockandshare.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upnpdevices.MediaServerStandIn;

/**
 * The app's Browse and Search read what a server answers, including answers the stand-in server never gives.
 * Robolectric, because jUPnP's model asks android.os.Build whether it runs on Android.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActionTest {
    /** The stand-in server's ContentDirectory, as the control point knows it from the description. */
    private static LocalService<MediaServerStandIn> directory() {
        // Reading the annotations gives the service's actions and their arguments, which the
        // action needs to build its invocation; no MediaServerStandIn instance is created or
        // started.
        return new AnnotationLocalServiceBinder().read(MediaServerStandIn.class);
    }

    /** The call returns with this Result and NumberReturned; the control point hands them to the action. */
    private static void answer(ActionCallback action, String result, long returned) {
        // The invocation is the one the action built from the service's Browse or Search action,
        // so these output names must match that action's output arguments.
        ActionInvocation invocation = action.getActionInvocation();
        invocation.setOutput("Result", result);
        // NumberReturned is wrapped as UnsignedIntegerFourBytes to match the unsigned four-byte
        // type of its argument, rather than being passed as a plain long.
        invocation.setOutput("NumberReturned", new UnsignedIntegerFourBytes(returned));
        // Calling success directly takes the same path the control point takes when a call
        // returns, so the action's own handling of Result decides whether received or failure
        // runs.
        action.success(invocation);
    }

    /**
     * These are the dc and upnp prefixes the elements use. The default DIDL-Lite namespace is kept
     * apart in DIDL_NS so that a test can leave it out.
     */
    private static final String NS = " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"";
    private static final String DIDL_NS = " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"";

    /**
     * The id doubles as the title and parentID is always 0, while extra is placed after
     * upnp:class. For example, container("list", ..., storageUsed) yields a playlist whose
     * storageUsed is 12.5.
     */
    private static String container(String id, String upnpClass, String extra) {
        return "<container id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + id + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>" + extra + "</container>";
    }

    /**
     * NumberReturned 4 matches the three containers and one item, so any retry is beside the point
     * here. The test checks only that each upnp:class is read as its Cling type and that the odd
     * storageUsed value is tolerated.
     */
    @Test
    public void searchResultIsReadWithTheStorageParser() throws Exception {
        final DIDLContent[] got = new DIDLContent[1];
        answer(new SearchAction(directory(), "0", "upnp:class derivedfrom \"object\"", "*", 0L, 10L) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) { got[0] = didl; }

            // Status updates and failures are ignored, so a failure leaves got[0] null and
            // surfaces at the assertNotNull below.
            @Override
            public void updateStatus(Search.Status status) { }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) { }
        }, "<DIDL-Lite" + DIDL_NS + NS + ">"
                + container("album", "object.container.album.musicAlbum", "")
                + container("artist", "object.container.person.musicArtist", "")
                + container("list", "object.container.playlistContainer", "<upnp:storageUsed>12.5</upnp:storageUsed>")
                + "<item id=\"song\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>", 4);
        DIDLContent didl = got[0];
        assertNotNull("a storage value that is no number failed the whole result", didl);
        assertTrue(didl.getContainers().get(0) instanceof MusicAlbum);
        assertTrue(didl.getContainers().get(1) instanceof MusicArtist);
        assertTrue(didl.getContainers().get(2) instanceof PlaylistContainer);
        // The value 12.5 is no integer, yet the container survives with storageUsed read as 0.
        assertEquals(Long.valueOf(0), didl.getContainers().get(2).getFirstPropertyValue(DIDLObject.Property.UPNP.STORAGE_USED.class));
        assertTrue(didl.getItems().get(0) instanceof MusicTrack);
    }

    /** Runs a Browse that gets this answer; returns the content received, or null after a failure. */
    private static DIDLContent browse(String result, long returned) throws Exception {
        final DIDLContent[] got = new DIDLContent[1];
        // The failure message is captured only so the assertion below can tell that failure ran.
        final String[] failed = new String[1];
        answer(new BrowseAction(directory(), "0", BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10L) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) { got[0] = didl; }

            @Override
            public void updateStatus(Browse.Status status) { }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                failed[0] = invocation.getFailure().getMessage();
            }
        }, result, returned);
        // At most one of received and failure may have run for one answer.
        assertTrue(got[0] == null || failed[0] == null);
        return got[0];
    }

    @Test
    public void browseRetriesAnEmptyParseOnlyWhenTheServerReturnedObjects() throws Exception {
        // Without the DIDL-Lite namespace the items are not seen, until the result is wrapped again.
        String noDefaultNamespace = "<DIDL-Lite" + NS + ">"
                + "<item id=\"song\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>";
        // NumberReturned 1 disagrees with the zero items found in the first parse, so the retry
        // runs and finds the song.
        assertEquals(1, browse(noDefaultNamespace, 1).getItems().size());
        // The same XML with NumberReturned 0 is taken as a genuinely empty listing, with no retry.
        assertEquals(0, browse(noDefaultNamespace, 0).getItems().size());
        // A result that is no XML reaches failure, not received.
        assertNull(browse("<DIDL-Lite", 1));
    }

    @Test
    public void browseThatStaysEmptyAfterTheRetriesIsReadAsEmpty() throws Exception {
        // This is well-formed DIDL with no children, yet NumberReturned claims 1. Every retry
        // still finds nothing, and the result must still arrive as empty content rather than as a
        // failure.
        DIDLContent didl = browse("<DIDL-Lite" + DIDL_NS + NS + "></DIDL-Lite>", 1);
        assertNotNull("an empty listing failed", didl);
        assertEquals(0, didl.getCount());
    }
}
