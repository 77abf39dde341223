package com.fenvivan.dockandshare.upnp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.message.Connection;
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
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.HttpExchangeUpnpStream;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;
import org.fourthline.cling.transport.spi.StreamServerConfiguration;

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

    /** The server's own HTTP server, so that it shares no servlet container with the app. */
    static class HttpServerStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public void init(InetAddress bindAddress, final Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString());
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        public boolean isOpen() { return true; }
                        public InetAddress getRemoteAddress() { return exchange.getRemoteAddress().getAddress(); }
                        public InetAddress getLocalAddress() { return exchange.getLocalAddress().getAddress(); }
                    };
                }
            }.run());
        }

        @Override public int getPort() { return server.getAddress().getPort(); }
        @Override public void stop() { server.stop(0); }
        @Override public void run() { server.start(); }
        @Override public StreamServerConfiguration getConfiguration() { return () -> 0; }
    }

    private final UpnpService host;

    public LoopbackMediaServer() throws Exception {
        host = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new HttpServerStreamServer();
            }

            @Override
            public StreamClient createStreamClient() {
                return new StreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }
        });
        host.startup();
        host.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(UDN), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Loopback Media Server"), directory()));
    }

    @Override
    public void close() {
        host.shutdown();
    }
}
