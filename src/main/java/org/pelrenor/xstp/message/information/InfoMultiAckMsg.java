/*
 * Builds and reads an information message holding several message IDs for one destination and
 * session. Each ID is a separate ackID body child. The session is one sessionID child, and its
 * node is cached in _sessionID, which setAckID, setSessionID and setBaseMessage keep pointing at
 * the live node.
 */
package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoMultiAckMsg extends XSTPInformation
{
	public static final String TAG_ACKID 				= "ackID";
	public static final String TAG_SESSIONID				= "sessionID";

	/**
	 * Cached sessionID node; null means no session has been written to or read from the current
	 * body.
	 */
	private BaseTreeMessage	_sessionID = null;	

	public InfoMultiAckMsg()
	{
		super();
		setInformationType( IDX_IID_MULTI_ACK_MSG );	

	}

	public InfoMultiAckMsg(XSTPDestination inDest, Collection inIDs, int sessionID )
	{
		this();
		setJMSDestination(inDest);
		setAckID(inIDs);
		setSessionID(sessionID);
	}	

	public Iterator getAckIDs()
	{
		BaseTreeMessage node  = getBodyNode();
		BaseTreeMessage child = null;

		ArrayList result = new ArrayList();

		if(getBodyNode().hasChild())
		{
			getBodyNode().resetChildEnum();
			do
			{
				// Children are enumerated in order and only ackID nodes are kept, so the sessionID
				// child is skipped.
				child = node.getChild();
				if(child.getName().equals(TAG_ACKID ))
				{
					result.add(new Open3GUID(child.getValue()));
				}
			}while(node.getLastChild() != child);
		}
		return result.iterator();
	}

	public int getSessionID()
	{
		int result = -1;
		if(_sessionID != null)
		{
			// A non-numeric session value is not caught here, so NumberFormatException reaches the
			// caller.
			result = Integer.valueOf(_sessionID.getValue()).intValue();
		}
		return result;
	}

	public void setAckID(Collection inIDs)
	{
		// The session is read before clearBody wipes it. For example, session 7 with IDs a and b
		// ends as ackID a, ackID b, sessionID 7. A session of -1 is not restored.
		int session = getSessionID();
		Iterator idIt = null;	

		clearBody();
		_sessionID = null;
		idIt = inIDs.iterator();
		while(idIt.hasNext())
		{
			addAckID((Open3GUID) idIt.next());	
		}
		if(session != -1)
		{
			setSessionID(session);
		}
	}

	public void setSessionID(int inSessionID)
	{
		if(_sessionID == null)
		{
			_sessionID = new BaseTreeMessage(TAG_SESSIONID, new Integer(inSessionID).toString(), true);
			_sessionID = getBodyNode().addChild(_sessionID);
		}
		else
		{
			_sessionID.setValue(new Integer(inSessionID).toString());	
		}
	}

	public void addAckID(Open3GUID inID)
	{
		BaseTreeMessage ackID = new BaseTreeMessage(TAG_ACKID, inID.toString(), true);
		getBodyNode().addChild(ackID);
	}

	public boolean setBaseMessage(BaseMessage inMessage)
	{
		if(super.setBaseMessage(inMessage))
		{
			_sessionID = getBodyNode().getChild(TAG_SESSIONID);
			return true;
		}
		_sessionID = null;
		return false;
	}
}
