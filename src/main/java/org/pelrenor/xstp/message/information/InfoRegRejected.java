/*
 * Reports a rejected client registration: the body holds the client's node and a numeric reason
 * code. Both are cached as node references in _regInfo and _reason. The setters refresh these
 * after writing, and setBaseMessage refreshes or clears them when a received message is adopted,
 * so the getters read only the caches.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRegRejected extends XSTPInformation 
{
	private BaseTreeMessage _regInfo = null;
	private BaseTreeMessage _reason = null;

	/**
	 * Reason codes are stored as decimal text in the reason child; getReason returns -1 when none
	 * is set.
	 */
	public static final int INVALID_DEST       = 0;
	public static final int INVALID_CLIENT     = 1;
	public static final int INVALID_SELECTOR   = 2;
	public static final int CLIENT_EXISTS      = 3;
	public static final int CLIENT_DOESNT_EXISTS      = 4;
	public static final int TOO_MANY_CLIENTS   = 5;
	public static final int INCORRECT_SELECTOR = 6;
	public static final int FEATURE_DISABLED   = 7;
	public static final int SECURITY_VIOLATION   = 8;

	public InfoRegRejected()
	{
		super();
		setInformationType( IDX_IID_REG_REJECTED );	
	}

	public InfoRegRejected( XSTPClient inClient, int inCode)
	{
		this();
		setRegistration(inClient);
		setReason(inCode);
	}

	public void setRegistration( XSTPClient inReg )
	{
		XSTPBase.insertOrReplaceChildNode(_body, (BaseTreeMessage) inReg.getBaseMessage());
		// The cache is looked up by the name client after the insert, so it refers to whatever
		// node the body now holds under that name.
		_regInfo = _body.getChild("client");
	}

	public void setReason( int inReason )
	{
		XSTPBase.insertOrReplaceChild(_body, "reason",  new Integer(inReason).toString());
		_reason = _body.getChild("reason");
	}

	public XSTPClient getRegistration()
	{
		XSTPClient reg = null;

		if(_regInfo != null)
		{
			reg = new XSTPClient();
			reg.setBaseMessage(_regInfo);
		}
		return reg;
	}

	public int getReason()
	{
		String strValue = null;

		if(_reason != null)
		{
			strValue = _reason.getValue();
			if(strValue != null)
			{
				// A non-numeric reason is not caught, so NumberFormatException reaches the caller.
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
		// The caches are re-read only after the superclass accepts the message; otherwise both are
		// cleared.
		if(super.setBaseMessage(inMessage))
		{
			_reason = getBodyNode().getChild("reason");
			_regInfo = getBodyNode().getChild("client");
			return true;
		}

		_reason	= null;
		_regInfo	= null;	

		return false;
	}

}
