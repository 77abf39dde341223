/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP ServletStreamServerConfigurationImpl.
 */
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.transport.spi.ServletContainerAdapter;

/**
 * The servlet container and listen port of an {@link AsyncServletStreamServerImpl}; the async
 * timeout comes from {@link #getAsyncTimeoutSeconds()}.
 */
public class AsyncServletStreamServerConfigurationImpl extends ServletStreamServerConfigurationImpl {

    /**
     * Cling's class also has a constructor that takes the async timeout in seconds; only this
     * two-argument one exists here.
     */
    public AsyncServletStreamServerConfigurationImpl(ServletContainerAdapter servletContainerAdapter, int listenPort) {
        super(servletContainerAdapter, listenPort);
    }
}
