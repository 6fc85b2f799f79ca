/*
 * Builds an XSTP request marked with the config-retrieve type, adding no body content of its own.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

public class ReqConfigRetrieve extends XSTPRequest
{
	/**
	 * Constructs a new ReqConfigRetrieve XSTPRequest
	 */
	public ReqConfigRetrieve()
	{
		setRequestType(IDX_RID_CONFIG_RETRIEVE);
	}
}
