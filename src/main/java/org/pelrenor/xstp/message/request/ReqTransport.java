package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request whose whole body is the name of the transport being queried.
 */
public class ReqTransport extends XSTPRequest
{
	/**
	 * Constructs an empty ReqTransport XSTPRequest
	 */
	public ReqTransport()
	{
		setRequestType(IDX_RID_TRANSPORT);
	}

	/**
	 * Constructs a ReqTransport XSTPRequest for the given transport
	 * name
	 * @param transportName The transport name
	 */
	public ReqTransport(String transportName)
	{
		this();
		setTransportName(transportName);
	}
	
	/**
	 * Sets the transport name being queried
	 * @param transportName The transport name
	 */
	public void setTransportName(String transportName)
	{
		setBody(transportName);
	}

	/**
	 * Returns the transport name being queried
	 * @return The transport name being queried
	 */
	public String getTransportName()
	{
		// Returns null when no body has been set.
		return(getBodyValue());
	}
}
