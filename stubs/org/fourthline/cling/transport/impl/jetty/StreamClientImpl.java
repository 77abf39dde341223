/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP JettyStreamClientImpl.
 */
package org.fourthline.cling.transport.impl.jetty;

/**
 * The UPnP HTTP client, on Jetty's client.
 */
public class StreamClientImpl extends JettyStreamClientImpl {

    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
        super(configuration);
    }
}
