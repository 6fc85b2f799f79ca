/*
 * Builds an XSTP request marked with the server-instance type, adding no body content of its own.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

public class ReqServerInstance extends XSTPRequest
{
	/**
	 * Constructs a new ReqServerInstance XSTPRequest
	 */
	public ReqServerInstance()
	{
		setRequestType(IDX_RID_SERVER_INSTANCE);
	}
}
