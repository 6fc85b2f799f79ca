package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request that removes a durable subscription; client ID, name and session ID are attributes of
 * one "durable-info" node.
 */
public class ReqRemoveDurable extends XSTPRequest
{
	private BaseTreeMessage _durableInfo = null;
	
	/**
	 * Constucts a new, empty ReqRemoveDurable
	 */
	public ReqRemoveDurable()
	{
		setRequestType(IDX_RID_REMOVE_DURABLE);
		// The node is installed as the body at construction so the setters always have a node to
		// write to.
		_durableInfo = new BaseTreeMessage("durable-info", null, false);
		setBody(_durableInfo);
	}

	/**
	 * Constructs a new ReqRemoveDurable request with the specified
	 * client id, durable name and session id
	 * @param clientID
	 * @param durableName
	 * @param sessionID
	 */
	public ReqRemoveDurable(String clientID, String durableName, int sessionID)
	{
		this();
		setClientID(clientID);
		setDurableName(durableName);
		setSessionID(sessionID);
	}
	
	/**
	 * Sets the client id in the request
	 * @param clientID
	 */
	public void setClientID(String clientID)
	{
		// Removing first keeps each attribute single-valued when the setter is called again.
		_durableInfo.removeAtt("clientID");
		_durableInfo.addAtt("clientID", clientID);
	}

	/**
	 * Sets the durable name in the request
	 * @param durableName
	 */
	public void setDurableName(String durableName)
	{
		_durableInfo.removeAtt("name");
		_durableInfo.addAtt("name", durableName);
	}
	
	/**
	 * Sets the session id in the request
	 * @param sessionID
	 */
	public void setSessionID(int sessionID)
	{
		_durableInfo.removeAtt("sessionID");
		_durableInfo.addAtt("sessionID", new Integer(sessionID).toString());
	}

	/**
	 * Gets the client id in the request
	 * @return The client id
	 */
	public String getClientID()
	{
		// The null check covers an instance whose setBaseMessage was rejected.
		if(_durableInfo != null)
		{
			return(_durableInfo.getAtt("clientID"));
		}
		return null;
	}

	/**
	 * Gets the durable name in the request
	 * @return The durable name
	 */
	public String getDurableName()
	{
		if(_durableInfo != null)
		{
			return(_durableInfo.getAtt("name"));
		}
		return null;
	}

	/**
	 * Gets the session id in the request
	 * @return The session id
	 */
	public int getSessionID()
	{
		String s = null;
		if(_durableInfo != null)
		{
			s = _durableInfo.getAtt("sessionID");
		}
		if(s != null)
		{
			// Returns -1 when the attribute is missing; a value that is not a decimal number makes
			// valueOf throw.
			return(Integer.valueOf(s));
		}
		return(-1);
	}

    /**
     * Sets this XSTPMessage according to the given Base Message
     * @param message The BaseMessage to set
     * @return <code>true</code> if the message is valid, <code>false</code> if not
     */
    public boolean setBaseMessage(BaseMessage message)
    {
    	if(super.setBaseMessage(message))
    	{
    		// The first child of the body is taken as durable-info, whatever its name; an empty
    		// body gets a new node.
    		_durableInfo = getBodyNode().getChild();
    		if(_durableInfo == null)
    		{
    			_durableInfo = new BaseTreeMessage("durable-info", null, false);
    			setBody(_durableInfo);
    		}
    		return(true);
    	}
    	_durableInfo = null;
    	return(false);
    }
}
