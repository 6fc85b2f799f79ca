package org.pelrenor.xstp.message.request;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Acknowledgement request for a single message: one ackID child and one sessionID child, both
 * cached in fields.
 */
public class ReqSingleAckMsg extends XSTPRequest
{
    public static final String TAG_SESSIONID = "sessionID"; 
	public static final String TAG_ACKID = "ackID";
    
	/**
	 * These cached nodes must match the body; setBaseMessage reloads them.
	 */
	private BaseTreeMessage _sessionID = null;	//sessionID BaseTreeMessage node
	private BaseTreeMessage _ackID = null;		//ackID BaseTreeMessage node

    /**
     * Constructs an empty ReqSingleAckMsg XSTPRequest
     */
    public ReqSingleAckMsg()
    {
        setRequestType(IDX_RID_SINGLE_ACK_MSG);
    }

    /**
     * Constructs a new ReqSingleAckMsg with the given destination, 
     * acknowledgement id and session id
     * @param destination The message's destination
     * @param ackID An Open3GUID acknowlegement id
     * @param sessionID The session id to use as a basis for acknowledgement
     */
    public ReqSingleAckMsg(XSTPDestination destination, Open3GUID ackID, int sessionID)
    {
        this();
        setJMSDestination(destination);
        // ackID must not be null, since its toString is called.
        setAckID(ackID);
        setSessionID(sessionID);
    }

    /**
     * Returns the current acknowledgement id
     * @return The current acknowledgement id
     */
    public Open3GUID getAckID()
    {
        if (_ackID != null)
        {
            return(new Open3GUID(_ackID.getValue()));
        }            
        return(null);
    }
                
    /**
     * Returns the session id which serves as a basis for acknowledgement,
     * or -1 if a valid session id could not be retrieved
     * @return The session id which serves as a basis for acknowledgement,
     * or -1 if a valid session id could not be retrieved
     */
    public int getSessionID()
    {
        if (_sessionID != null)
        {
            // A session value that is not a decimal number makes Integer.valueOf throw.
            return(Integer.valueOf(_sessionID.getValue()).intValue());
        }            
        return(-1);
    }
    
    /**
     * Sets the acknowledgement id
     * @param ackID An Open3GUID acknowledgement id
     */
    public void setAckID(Open3GUID ackID)
    {
        // The first call adds the child and later calls update it, so there is never more than one
        // ackID node.
        if(_ackID == null)
        {
            _ackID = getBodyNode().addChild(new BaseTreeMessage(TAG_ACKID, 
                                                            ackID.toString(),
                                                            true));
        }
        else
        {
            _ackID.setValue(ackID.toString());
        }            
    }

    /**
     * Sets the session id which serves as a basis for acknowledgement
     * @param sessionID The session id which serves as a basis
     */
    public void setSessionID(int sessionID)
    {
        // The first call adds the child and later calls update it, so there is never more than one
        // sessionID node.
        if(_sessionID == null)
        {
            _sessionID = getBodyNode().addChild(new BaseTreeMessage(TAG_SESSIONID, 
                                                                        new Integer(sessionID).toString(), 
                                                                        true));
        }
        else
        {
            _sessionID.setValue(new Integer(sessionID).toString());
        }                    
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
    		// Either field is null if its child is missing, and the getters then return null or
    		// -1.
    		_ackID = getBodyNode().getChild(TAG_ACKID);
    		_sessionID = getBodyNode().getChild(TAG_SESSIONID);
    		return(true);
    	}
    	_ackID = null;
    	_sessionID = null;
    	return(false);
    }
}
