/*
 * Request for a temporary queue. Its body is only the queue client ID string, which the
 * constructor and setQueueClientID write and getQueueClientID reads back.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests the creation of a temporary queue.
 * 
 */

public class ReqCreateTempQueue
    extends XSTPRequest
{
    public ReqCreateTempQueue()
    {
        super();
        setRequestType(IDX_RID_CREATE_TEMP_QUEUE);
    }

    public ReqCreateTempQueue(String qcid)
    {
        this();
        setBody(qcid);
    }

    public String getQueueClientID()
    {
        return getBodyValue();
    }

    public void setQueueClientID(String qcid)
    {
        setBody(qcid);
    }
}
