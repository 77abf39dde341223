/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP classes, with only the members the callers use.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * What the binder of {@link AndroidUpnpServiceImpl} offers to a bound client.
 */
public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
