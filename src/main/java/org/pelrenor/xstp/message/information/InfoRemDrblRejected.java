/*
 * Reports a rejection with a session ID and a numeric reason code, held as sessionID and reason
 * body children. Each setter writes its child with insert-or-replace and then caches the resulting
 * node. setBaseMessage re-reads both caches from an adopted message or clears them, and the
 * getters parse only the cached nodes.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemDrblRejected  extends XSTPInformation
{
	private BaseTreeMessage _sessionID = null;
	private BaseTreeMessage _reason = null;

	/**
	 * Reason codes are written as decimal text by setReason; getReason returns -1 when none is
	 * set.
	 */
	public static final int DOES_NOT_EXIST = 0;
	public static final int DURABLE_BUSY   = 1;
	public static final int SECURITY_VIOLATION = 2;

	public InfoRemDrblRejected()
	{
		super();
		setInformationType( IDX_IID_REM_DRBL_REJECTED );	
	}

	public InfoRemDrblRejected( int inID, int inReason)
	{
		this();
		setSessionID(inID);
		setReason(inReason);
	}

	public void setSessionID( int inID )
	{
		XSTPBase.insertOrReplaceChild(_body, "sessionID",  new Integer(inID).toString());
		_sessionID = _body.getChild("sessionID");
	}

	public void setReason( int inReason )
	{
		XSTPBase.insertOrReplaceChild(_body, "reason",  new Integer(inReason).toString());
		_reason = _body.getChild("reason");
	}

	public int getSessionID()
	{
		String strValue = null;

		if(_sessionID != null)
		{
			strValue = _sessionID.getValue();
			if(strValue != null)
			{
				// A non-numeric value is not caught, so NumberFormatException reaches the caller.
				return Integer.valueOf(strValue).intValue();
			}
		}
		return -1;
	}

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
		if(super.setBaseMessage(inMessage))
		{
			_sessionID  = getBodyNode().getChild("sessionID");
			_reason = getBodyNode().getChild("reason");
			return true;
		}

		// Clearing on rejection keeps the getters from reading nodes of an earlier body.
		_reason		= null;
		_sessionID	= null;	

		return false;
	}	


}
