package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Retrieve request naming a destination and a browser ID child.
 */
public class ReqMsgRetrieve extends XSTPRequest
{
	public static final String TAG_BROWSERID = "browserID";
	
	/**
	 * Constructs an empty ReqMsgRetrieve
	 */
	public ReqMsgRetrieve()
	{
		setRequestType(IDX_RID_MSG_RETRIEVE);
	}

	public ReqMsgRetrieve(XSTPDestination destination, int browserID)
	{
		this();
		setDestination(destination);
		setBrowserID(browserID);
	}
	
	/**
	 * Sets the destination
	 * @param dest
	 */
	public void setDestination(XSTPDestination dest)
	{
		// Replaces any destination node already present instead of adding a second one.
		XSTPBase.insertOrReplaceChildNode(getBodyNode(), dest);
	}

	/**
	 * Sets the browser id
	 * @param browserID
	 */
	public void setBrowserID(int browserID)
	{
		// Building a new node and replacing the old one leaves at most one browserID child.
		BaseTreeMessage b = new BaseTreeMessage(TAG_BROWSERID, new Integer(browserID).toString(), true);
		XSTPBase.insertOrReplaceChildNode(getBodyNode(), b);
	}

	/**
	 * Gets the destination associated with this request
	 * @return The given destination
	 */
	public XSTPDestination getDestination()
	{
		// The lookup uses the child name "destination", so the node passed to setDestination must
		// carry that name to be found.
		if(getBodyNode().hasChild("destination"))
		{
			XSTPDestination dest = new XSTPDestination();
			dest.setBaseMessage(getBodyNode().getChild("destination"));
			return(dest);
		}
		return(null);
	}

	/**
	 * Tests for the presence of a browser ID
	 * @return <code>true</code> if a browser ID is present
	 */
	public boolean containsBrowserID()
	{
		return(getBodyNode().hasChild(TAG_BROWSERID));
	}

	/**
	 * Returns the browser ID contained in this ReqMsgRetrieve
	 * @return The browser ID contained in this ReqMsgRetrieve
	 * @throws XSTPException Thrown if a browser ID is not present
	 * or a valid browser ID cannot be retrieved from the 
	 * request.
	 */
	public int getBrowserID() throws XSTPException
	{
		if(!containsBrowserID())
		{
			throw(new XSTPException("Message does not contain browserID"));
		}
		else
		{
			try
			{
				// Any parse failure, including a missing value, becomes an XSTPException instead
				// of a number exception.
				return(Integer.valueOf(getBodyNode().getChild(TAG_BROWSERID).getValue()));
			}
			catch (Exception e)
			{
				throw(new XSTPException("Message does not contain a valid browserID"));
			}
		}
	}
}
