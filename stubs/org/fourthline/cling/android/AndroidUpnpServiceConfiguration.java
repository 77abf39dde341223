/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP DefaultUpnpServiceConfiguration.
 */
package org.fourthline.cling.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.impl.MulticastReceiverConfigurationImpl;
import org.fourthline.cling.transport.impl.MulticastReceiverImpl;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.fourthline.cling.transport.spi.DatagramProcessor;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/**
 * jUPnP's default configuration without its runtime check, listening on a free port. This
 * stand-in keeps the UPnP service on the loopback interface of this machine: it binds, sends
 * and joins the SSDP multicast group there only, and its multicast socket is bound to the
 * group, not to every address of the machine.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                // The default jUPnP and Cling address factories skip loopback interfaces, so this
                // choice is the opposite of theirs.
                return iface.isUp() && iface.isLoopback();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                // The default factory also keeps IPv4 addresses only, but it skips loopback
                // addresses, and loopback addresses are the only ones that pass here.
                return address instanceof Inet4Address && address.isLoopbackAddress();
            }
        };
    }

    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
        return new MulticastReceiverImpl(new MulticastReceiverConfigurationImpl(
                networkAddressFactory.getMulticastGroup(), networkAddressFactory.getMulticastPort())) {
            @Override
            public synchronized void init(NetworkInterface networkInterface, Router router,
                                          NetworkAddressFactory networkAddressFactory,
                                          DatagramProcessor datagramProcessor) throws InitializationException {
                this.router = router;
                this.networkAddressFactory = networkAddressFactory;
                this.datagramProcessor = datagramProcessor;
                this.multicastInterface = networkInterface;
                try {
                    multicastAddress = new InetSocketAddress(configuration.getGroup(), configuration.getPort());
                    // Cling's receiver enlarges this socket's receive buffer to hold a backlog of
                    // datagrams; here the system default buffer stays.
                    socket = new MulticastSocket(multicastAddress);
                    socket.joinGroup(multicastAddress, networkInterface);
                } catch (Exception ex) {
                    throw new InitializationException("Could not initialize " + getClass().getSimpleName() + ": " + ex);
                }
            }
        };
    }
}
