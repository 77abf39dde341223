package com.fenvivan.dockandshare.upnp;

import static org.junit.Assert.assertEquals;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.junit.Test;

public class DidlContentParserTest {
    private static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

    @Test
    public void storageValuesOfContainersAreRead() {
        String container = "<container id=\"c\" parentID=\"0\" restricted=\"1\"><dc:title>Disk</dc:title>"
                + "<upnp:class>object.container.storageFolder</upnp:class>"
                + "<upnp:storageUsed>12.5</upnp:storageUsed><upnp:storageTotal>100</upnp:storageTotal></container>";
        Container c = DidlContentParser.parseWithRetry(HEAD + container + "</DIDL-Lite>", 0L).getContainers().get(0);
        assertEquals(Long.valueOf(0), c.getFirstPropertyValue(DIDLObject.Property.UPNP.STORAGE_USED.class));
        assertEquals(Long.valueOf(100), c.getFirstPropertyValue(DIDLObject.Property.UPNP.STORAGE_TOTAL.class));
    }
}
