/*
 * Runs a ContentDirectory Browse and turns its Result output into DIDL content through
 * parseResult, which SearchAction shares. success passes parsed content to the subclass's received
 * and only then marks the status OK. An unreadable result goes down the failure path instead.
 */
package com.fenvivan.dockandshare.upnp;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * ContentDirectory Browse whose result is read with {@link DidlContentParser}. It runs on the
 * calling thread once a control point is set.
 */
public abstract class BrowseAction extends Browse {

    public BrowseAction(Service service, String objectId, BrowseFlag flag, String filter, long firstResult,
                        long maxResults, SortCriterion... orderBy) {
        super(service, objectId, flag, filter, firstResult, maxResults, orderBy);
    }

    @Override
    public void success(ActionInvocation invocation) {
        DIDLContent didl = parseResult(invocation);
        if (didl != null) {
            received(invocation, didl);
            updateStatus(Status.OK);
        } else {
            // No response is passed; the reason is the ActionException that parseResult already
            // set on the invocation.
            failure(invocation, null);
        }
    }

    /**
     * The Result output parsed, with NumberReturned telling the parser whether an empty parse is
     * to be retried. Null, with the invocation's failure set, when the result can't be read.
     */
    static DIDLContent parseResult(ActionInvocation invocation) {
        try {
            // Any error here lands in the catch and becomes an ACTION_FAILED failure instead of
            // escaping success: a missing output, a value of another type or a parser exception.
            UnsignedIntegerFourBytes returned = (UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue();
            return DidlContentParser.parseWithRetry(invocation.getOutput("Result").getValue().toString(), returned.getValue());
        } catch (Exception ex) {
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex, ex));
            return null;
        }
    }
}
