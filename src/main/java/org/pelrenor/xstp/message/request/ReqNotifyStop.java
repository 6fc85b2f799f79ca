/*
 * Request typed by IDX_RID_NOTIFY_STOP that sets no body and asks that notification stop.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests that notification stops.
 * 
 */

public class ReqNotifyStop
    extends XSTPRequest
{
    public ReqNotifyStop()
    {
        super();
        setRequestType(IDX_RID_NOTIFY_STOP);
    }
}
