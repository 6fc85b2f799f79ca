package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests a client to return its client information
 * 
 */

public class ReqSendClientID
    extends XSTPRequest
{
    public ReqSendClientID()
    {
        super();
        // Request type 2 asks a client to send its client information.
        setRequestType(2);
    }
}
