package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request whose whole body is the client ID of the temporary queue.
 */
public class ReqDeleteTempQueue extends XSTPRequest
{
	/**
	 * Constructs a ReqDeleteTempQueue XSTPRequest with a body value
	 * of <code>null</code>
	 */
	public ReqDeleteTempQueue()
	{
		setRequestType(IDX_RID_DELETE_TEMP_QUEUE);
		
	}

	/**
	 * Constructs a ReqDeleteTempQueue XSTPRequest with the given
	 * queue client ID
	 * @param queueClientID The Client ID of the temporary queue
	 * to delete
	 */
	public ReqDeleteTempQueue(String queueClientID)
	{
		this();
		setBody(queueClientID);
	}
	
	/**
	 * Gets the client ID of the temporary queue to delete 
	 * @return The client ID of the temporary queue to delete 
	 */
	public String getQueueClientID()
	{
		// Returns null when no body has been set.
		return(getBodyValue());
	}

	/**
	 * Sets the client ID of the temporary queue to delete
	 * @param queueClientID The client ID of the temporary queue to delete
	 */
	public void setQueueClientID(String queueClientID)
	{
		setBody(queueClientID);
	}
}
