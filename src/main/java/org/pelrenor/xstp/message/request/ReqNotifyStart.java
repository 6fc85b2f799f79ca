/*
 * Request typed by IDX_RID_NOTIFY_START that sets no body and asks that notification start.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests that notification starts.
 * 
 */

public class ReqNotifyStart
    extends XSTPRequest
{
    public ReqNotifyStart()
    {
        super();
        setRequestType(IDX_RID_NOTIFY_START);
    }
}
