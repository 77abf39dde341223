/*
 * Extends the standard DIDL parser so that containers also collect the UPnP storage properties.
 * The parser creates a StorageContainerHandler for each container. That handler turns storageUsed,
 * storageTotal, storageFree and storageMaxPartition elements in the UPnP namespace into numeric
 * properties and passes all other elements to the standard handling.
 */
package com.fenvivan.dockandshare.upnp;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.seamless.xml.SAXParser;
import org.xml.sax.SAXException;

/**
 * DIDL parser that also reads the UPnP storage properties of containers.
 */
public class StorageDidlParser extends DIDLParser {

    @Override
    protected ContainerHandler createContainerHandler(Container container, SAXParser.Handler parent) {
        // Every container parsed by this parser gets the storage-aware handler instead of the
        // default one.
        return new StorageContainerHandler(container, parent);
    }

    /**
     * Text that is null or not a plain integer becomes 0. For example, "1024" gives 1024, but "
     * 42" with a space gives 0, because Long.valueOf does not trim.
     */
    private Long toLongOrZero(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public class StorageContainerHandler extends ContainerHandler {
        public StorageContainerHandler(Container container, SAXParser.Handler parent) {
            super(container, parent);
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // handled is reset in the else branch, so UPnP-namespace elements other than the four
            // storage ones still reach the standard handling below.
            boolean handled = false;
            if ("urn:schemas-upnp-org:metadata-1-0/upnp/".equals(namespaceURI)) {
                handled = true;
                if ("storageUsed".equals(localName)) {
                    getInstance().addProperty(
                            new DIDLObject.Property.UPNP.STORAGE_USED(toLongOrZero(getCharacters()))
                    );
                } else if ("storageTotal".equals(localName)) {
                    getInstance().addProperty(
                            new DIDLObject.Property.UPNP.STORAGE_TOTAL(toLongOrZero(getCharacters()))
                    );
                } else if ("storageFree".equals(localName)) {
                    getInstance().addProperty(
                            new DIDLObject.Property.UPNP.STORAGE_FREE(toLongOrZero(getCharacters()))
                    );
                } else if ("storageMaxPartition".equals(localName)) {
                    getInstance().addProperty(
                            new DIDLObject.Property.UPNP.STORAGE_MAX_PARTITION(toLongOrZero(getCharacters()))
                    );
                } else {
                    handled = false;
                }
            }

            if (!handled) {
                super.endElement(namespaceURI, localName, qName);
            }
        }
    }
}
