/*
 * Stand-in device host: not part of the app. It runs the UPnP stand-in devices of this folder
 * (MediaServerStandIn, MediaRendererStandIn) with the loopback-only configuration of
 * stubs/org/fourthline/cling/android, so they announce and answer on 127.0.0.0/8 only, each on
 * its own JDK HTTP server (no servlet container shared with the app).
 * Run both beside the app: mvn -q test -Dtest=StandInDevices -Dmusic=/path/to/music
 * (src/test/java/com/fenvivan/dockandshare/upnp/StandInDevices.java).
 */
package upnpdevices;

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
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.HttpExchangeUpnpStream;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;
import org.fourthline.cling.transport.spi.StreamServerConfiguration;

public class LoopbackDeviceHost implements AutoCloseable {

    /** A stream server on a JDK HTTP server bound to the (loopback) address jUPnP hands it. */
    static class HttpServerStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public void init(InetAddress bindAddress, final Router router) throws InitializationException {
            try {
                // Port 0 lets the system pick a free port, which getPort reports, and a backlog of
                // 0 takes the system default. jUPnP's JDK stream server binds its configuration's
                // listen port and backlog instead.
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
        /**
         * Always reports listen port 0, whatever port the server actually holds; getPort gives the
         * real one.
         */
        @Override public StreamServerConfiguration getConfiguration() { return () -> 0; }
    }

    private final UpnpService host;
    private final LocalDevice device;

    public LoopbackDeviceHost(LocalDevice device) {
        this.device = device;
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
        host.getRegistry().addDevice(device);
    }

    /** A service of the given class whose actions run on the given instance. */
    @SuppressWarnings("unchecked")
    static <T> LocalService<T> service(final Class<T> type, final T instance) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<T>(service, type) {
            @Override
            protected T createServiceInstance() {
                return instance;
            }
        });
        return service;
    }

    /** The device says byebye and its host stops. */
    @Override
    public void close() {
        host.getRegistry().removeDevice(device);
        host.shutdown();
    }
}
