/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP ServletStreamServerImpl.
 */
package org.fourthline.cling.transport.impl;

/**
 * The UPnP HTTP server, run by the servlet container of its configuration.
 */
public class AsyncServletStreamServerImpl extends ServletStreamServerImpl {

    public AsyncServletStreamServerImpl(AsyncServletStreamServerConfigurationImpl configuration) {
        super(configuration);
    }
}
