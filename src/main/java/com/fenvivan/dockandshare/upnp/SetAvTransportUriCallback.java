/*
 * Builds an AVTransport action invocation that sets either the current or the next media URI with
 * its metadata on a service. The instance ID defaults to 0. Success is only logged, and failure
 * handling is left to subclasses.
 */
package com.fenvivan.dockandshare.upnp;

import java.util.logging.Logger;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class SetAvTransportUriCallback extends ActionCallback {
    private static final Logger log = Logger.getLogger(SetAvTransportUriCallback.class.getName());

    public SetAvTransportUriCallback(byte isNext, Service service, String uri,
                                     String metadata) {
        this(new UnsignedIntegerFourBytes(0), isNext, service, uri, metadata);
    }

    public SetAvTransportUriCallback(UnsignedIntegerFourBytes instanceId, byte isNext, Service service, String uri, String metaData) {
        // Only isNext == 2 selects SetNextAVTransportURI and its Next inputs; every other value,
        // such as 0 or 1, selects SetAVTransportURI.
        super(new ActionInvocation(service.getAction(isNext == 2 ? "SetNextAVTransportURI" : "SetAVTransportURI")));
        getActionInvocation().setInput("InstanceID", instanceId);
        // A null URI or metadata is sent as an empty string.
        getActionInvocation().setInput(isNext == 2 ? "NextURI" : "CurrentURI", uri == null ? "" : uri);
        getActionInvocation().setInput(isNext == 2 ? "NextURIMetaData" : "CurrentURIMetaData", metaData == null ? "" : metaData);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful");
    }
}
