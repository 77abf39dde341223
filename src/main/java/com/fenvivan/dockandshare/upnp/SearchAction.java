/*
 * Runs a ContentDirectory Search and handles its result the same way BrowseAction does, reusing
 * its parseResult so both actions parse and fail alike.
 */
package com.fenvivan.dockandshare.upnp;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * ContentDirectory Search whose result is read with {@link DidlContentParser}. It runs on the
 * calling thread once a control point is set.
 */
public abstract class SearchAction extends Search {

    public SearchAction(Service service, String containerId, String searchCriteria, String filter, long firstResult,
                        long maxResults, SortCriterion... orderBy) {
        super(service, containerId, searchCriteria, filter, firstResult, maxResults, orderBy);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // A null means parseResult has already set the invocation's failure, which failure then
        // reports.
        DIDLContent didl = BrowseAction.parseResult(invocation);
        if (didl != null) {
            received(invocation, didl);
            updateStatus(Status.OK);
        } else {
            failure(invocation, null);
        }
    }
}
