/*
 * Builds an XSTP request marked with the security-retrieve type, adding no body content of its
 * own.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

public class ReqSecurityRetrieve extends XSTPRequest
{
	/**
	 * Constructs a new ReqSecurityRetrieve XSTPRequest
	 */
	public ReqSecurityRetrieve()
	{
		setRequestType(IDX_RID_SECURITY_RETRIEVE);
	}
}
