package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Information message of type 19 answering a queue request; it caches the destination and reason
 * nodes.
 */
public class InfoQueueResponse extends XSTPInformation
{
	private BaseTreeMessage _dest = null;
	private BaseTreeMessage _reason = null;

	public static final int QUEUE_CREATED   	= 0;
	public static final int QUEUE_EXISTS  		= 1;
	public static final int QUEUE_DESTROYED		= 2;
	public static final int QUEUE_IN_USE		= 3;
	public static final int SECURITY_VIOLATION	= 4;

	public InfoQueueResponse()
	{
		super();
		setInformationType( IDX_IID_QUEUE_RESPONSE );	
	}

	public InfoQueueResponse(XSTPDestination inDest, int reason)
	{
		this();
		setDestination(inDest);
		setReason(reason);

	}

	public void setDestination( XSTPDestination inDest )
	{
		// Replaces any child with the same name as the destination node, then caches it by the
		// name "destination".
		XSTPBase.insertOrReplaceChildNode(_body, (BaseTreeMessage) inDest.getBaseMessage());
		_dest = _body.getChild("destination");
	}

	public void setReason( int inReason )
	{
		// Replaces the reason child and re-caches it, so the cache always points at the live node.
		XSTPBase.insertOrReplaceChild(_body, "reason",  new Integer(inReason).toString());
		_reason = _body.getChild("reason");
	}

	// Get Destination
	// Returns the destination that is associated with this information.
	//
	// @param - none
	// @return - The destination of this information
	public XSTPDestination getDestination()
	{
		XSTPDestination dest = null;

		if(_dest != null)
		{
			dest = new XSTPDestination();
			dest.setBaseMessage(_dest);
		}
		return dest;
	}

	/**
	 * Returns -1 if no reason is set; text that is not an integer throws NumberFormatException.
	 */
	public int getReason()
	{
		String strValue = null;

		if(_reason != null)
		{
			strValue = _reason.getValue();
			if(strValue != null)
			{
				return Integer.valueOf(strValue).intValue();
			}
		}
		return -1;
	}

	// Sets the base message that resides with this object.
	//
	// @param - inMessage  The new base message for the body of this message.
 	// @ret   - true if the message is accepted, false otherwise.
	//
	public boolean setBaseMessage(BaseMessage inMessage)
	{
		// Both caches must be rebuilt from the new body, or the getters return nodes from the old
		// message.
		if(super.setBaseMessage(inMessage))
		{
			_reason = getBodyNode().getChild("reason");
			_dest = getBodyNode().getChild("destination");
			return true;
		}

		_reason	= null;
		_dest	= null;	

		return false;
	}	

}
