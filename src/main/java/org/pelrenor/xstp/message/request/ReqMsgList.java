package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request whose body is the node of a single destination.
 */
public class ReqMsgList extends XSTPRequest
{
	/**
	 * Constructs an empty ReqMsgList XSTPRequest
	 */
	public ReqMsgList()
	{
		setRequestType(IDX_RID_MSG_LIST);
	}

	/**
	 * Constructs a new ReqMsgList XSTPRequest with the given 
	 * destination
	 * @param destination The destination to list messages for
	 */
	public ReqMsgList(XSTPDestination destination)
	{
		this();
		setDestination(destination);
	}
	
	/**
	 * Sets the destination
	 * @param destination
	 */
	public void setDestination(XSTPDestination destination)
	{
		// The destination's own node becomes the body; destination must not be null.
		setBody((BaseTreeMessage)destination.getBaseMessage());
	}

	/**
	 * Gets the destination.
	 * @return The destination
	 */
	public XSTPDestination getDestination()
	{
		// The first child of the body is taken as the destination, whatever its name.
		BaseTreeMessage tm = getBodyNode().getChild();
		if(tm != null)
		{
			XSTPDestination dest = new XSTPDestination();
			dest.setBaseMessage(tm);
			return(dest);
		}
		return(null);
	}
}
