package com.fenvivan.dockandshare.upnp;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.SortCriterion;

import upnpdevices.LoopbackDeviceHost;

/**
 * For tests: a UPnP media server announced on this machine's loopback interface (the stand-in
 * configuration keeps it there). Its content directory answers every Browse and Search with
 * {@link #reply}.
 */
public class LoopbackMediaServer implements AutoCloseable {
    public static final UDN UDN = new UDN("loopback-media-server");
    public static volatile BrowseResult reply = new BrowseResult("", 0, 0);

    public static class Directory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) {
            return reply;
        }

        @Override
        public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderBy) {
            return reply;
        }
    }

    public static LocalService<Directory> directory() throws Exception {
        LocalService<Directory> service = new AnnotationLocalServiceBinder().read(Directory.class);
        service.setManager(new DefaultServiceManager<>(service, Directory.class));
        return service;
    }

    private final LoopbackDeviceHost host;

    public LoopbackMediaServer() throws Exception {
        host = new LoopbackDeviceHost(new LocalDevice(new DeviceIdentity(UDN), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Loopback Media Server"), directory()));
    }

    @Override
    public void close() {
        host.close();
    }
}
