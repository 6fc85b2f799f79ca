/*
 * Builds an XSTP request marked with the transport-ports type, adding no body content of its own.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

public class ReqTransportPorts extends XSTPRequest
{
	/**
	 * Constructs a new ReqTransportPorts XSTPRequest
	 */
	public ReqTransportPorts()
	{
		setRequestType(IDX_RID_TRANSPORT_PORTS);
	}
}
