package org.pelrenor.xstp.message.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Acknowledgement request for several messages: one ackID child per GUID plus an optional
 * sessionID child.
 */
public class ReqMultiAckMsg extends XSTPRequest
{
    public static final String TAG_SESSIONID = "sessionID"; 
	public static final String TAG_ACKID = "ackID";
    
	/**
	 * Cached sessionID child; it must be kept in step with the body, since the getters read only
	 * this field.
	 */
	private BaseTreeMessage _sessionID = null;	//sessionID BaseTreeMessage node

    /**
     * Constructs an empty ReqMultiAckMsg XSTPRequest
     */
    public ReqMultiAckMsg()
    {
        setRequestType(IDX_RID_MULTI_ACK_MSG);
    }

    /**
     * Constructs a new ReqMultiAckMsg with the given destination, acknowledgement 
     * id list and session id
     * @param destination The message's destination
     * @param ackIDs A list of Open3GUID acknowlegement ids
     * @param sessionID The session id to use as a basis for acknowledgement
     */
    public ReqMultiAckMsg(XSTPDestination destination, Collection ackIDs, int sessionID)
    {
        this();
        setJMSDestination(destination);
        // setAckID clears the body, so it must run before setSessionID or the session ID would be
        // lost.
        setAckID(ackIDs);
        setSessionID(sessionID);
    }

    /**
     * Returns an iterator of Open3GUID objects representing the
     * current acknowledgement id list
     * @return An iterator of Open3GUID objects representing the
     * current acknowledgement id list
     */
    public Iterator getAckIDs()
    {
        ArrayList l = new ArrayList();
        BaseTreeMessage b = getBodyNode();
		// An empty body yields an empty iterator.
		if (getBodyNode().hasChild())
		{
			getBodyNode().resetChildEnum();
			BaseTreeMessage m = null;
			do
			{
				// Each getChild call returns the next child after the reset; the loop stops once
				// the last child has been visited.
				m = b.getChild();
				// Children that are not ackID, such as sessionID, are skipped.
				if (m.getName().equals(TAG_ACKID))
				{
					l.add(new Open3GUID(m.getValue()));
				}
			}
			while (b.getLastChild() != m);
		}
    	return(l.iterator());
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
     * Sets the acknowledgement id list
     * @param ackIDs A list of Open3GUID acknowledgement ids
     */
    public void setAckID(Collection ackIDs)
    {
    	// The session ID is saved first because clearBody removes its node too.
    	int id = getSessionID();
    	clearBody();
    	// The cached node is dropped so that setSessionID adds a new child instead of writing to a
    	// node that has been detached.
    	_sessionID = null;
        for (Iterator i = ackIDs.iterator(); i.hasNext(); )
        {
            Open3GUID g = (Open3GUID)i.next();
            addAckID(g);
        }
        // A session ID of -1 cannot be kept, since it is treated as "none" here.
        if (id != -1)
        	setSessionID(id);
    }

    /**
     * Sets the session id which serves as a basis for acknowledgement
     * @param sessionID The session id which serves as a basis
     */
    public void setSessionID(int sessionID)
    {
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
     * Adds an Open3GUID ack id to the ack id list
     * @param ackID The ack id to add
     */
    public void addAckID(Open3GUID ackID)
    {
        // Duplicates are not checked; adding the same GUID twice gives two ackID children.
        getBodyNode().addChild(new BaseTreeMessage(TAG_ACKID, ackID.toString(), true));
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
    		// Reloads the cached node from the new body; it is null if there is no sessionID
    		// child.
    		_sessionID = getBodyNode().getChild(TAG_SESSIONID);
    		return(true);
    	}
    	_sessionID = null;
    	return(false);
    }
}
