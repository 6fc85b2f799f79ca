package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request whose whole body is the client ID string.
 */
public class ReqSendClientID extends XSTPRequest
{
	/**
	 * Constructs an empty ReqSendClientID message
	 */
	public ReqSendClientID()
	{
		setRequestType(IDX_RID_SEND_CLIENTID);
	}

	/**
	 * Constructs a new ReqSendClientID message with the
	 * supplied client id
	 * @param clientID The client id
	 */
	public ReqSendClientID(String clientID)
	{
		this();
		setBody(clientID);
	}
	
	/**
	 * Returns the client ID set in this ReqSendClientID
	 * @return The client ID
	 */
	public String getClientID()
	{
		return(getBodyValue());
	}

	/**
	 * Sets the client ID in this ReqSendClientID
	 * @param clientID The client ID
	 */
	public void setClientID(String clientID)
	{
		setBody(clientID);
	}
}
