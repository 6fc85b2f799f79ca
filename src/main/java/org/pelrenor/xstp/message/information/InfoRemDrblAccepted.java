/*
 * Stores a session ID as the plain text value of the body, not as a child node; getSessionID
 * returns -1 when no value is set.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemDrblAccepted extends XSTPInformation
{
	public InfoRemDrblAccepted()
	{
		super();
		setInformationType( IDX_IID_REM_DRBL_ACCEPTED );	
	}

	public InfoRemDrblAccepted(int inID)
	{
		this();
		setSessionID(inID);	
	}

	public void setSessionID( int inID )
	{
		setBody(new Integer(inID).toString());
	}

	public int getSessionID()
	{
		String id = getBodyValue();
		if(id != null)
		{
			return Integer.valueOf(id).intValue();
		}
		else
		{
			return -1;
		}
	}

}
