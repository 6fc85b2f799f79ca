package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request with no body, identified only by its request type.
 */
public class ReqServerSync extends XSTPRequest
{
	/**
	 * Constructs a new ReqServerSync XSTPRequest
	 */
	public ReqServerSync()
	{
		setRequestType(IDX_RID_SERVER_SYNC);
	}
}
