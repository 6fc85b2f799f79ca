package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request whose whole body is the client ID of the temporary topic.
 */
public class ReqDeleteTempTopic extends XSTPRequest
{
	/**
	 * Constructs a ReqDeleteTempTopic XSTPRequest with a body value
	 * of <code>null</code>
	 */
	public ReqDeleteTempTopic()
	{
		setRequestType(IDX_RID_DELETE_TEMP_TOPIC);
	}

	/**
	 * Constructs a ReqDeleteTempTopic XSTPRequest with the given
	 * topic client ID
	 * @param topicClientID The Client ID of the temporary topic
	 * to delete
	 */
	public ReqDeleteTempTopic(String topicClientID)
	{
		this();
		setBody(topicClientID);
	}
	
	/**
	 * Gets the client ID of the temporary topic to delete 
	 * @return The client ID of the temporary topic to delete 
	 */
	public String getTopicClientID()
	{
		// Returns null when no body has been set.
		return(getBodyValue());
	}

	/**
	 * Sets the client ID of the temporary topic to delete
	 * @param topicClientID The client ID of the temporary topic to delete
	 */
	public void setTopicClientID(String topicClientID)
	{
		setBody(topicClientID);
	}
}
