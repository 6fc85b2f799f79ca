/*
 * Builds and reads an information message carrying an acknowledgement ID and a session ID as named
 * body children. Each child is written with insert-or-replace, so setting a field again overwrites
 * it. The getters parse the stored text and return null or -1 when a child is absent or
 * unparseable.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoPersistError extends XSTPInformation
{



	public static String TAG_ACKID			= "ackID";
	public static String TAG_SESSIONID		= "sessionID";

	public InfoPersistError()
	{
		super();
		setInformationType( IDX_IID_PERSIST_ERROR );	
	}

	public InfoPersistError(int sessionID)
	{
		this();
		setSessionID(sessionID);
	}


	public InfoPersistError(Open3GUID inAckID)
	{
		this();
		setAckID(inAckID);
	}

	public void setAckID(Open3GUID inAckID)
	{
		// Passing null removes any stored ackID rather than writing text for it.
		if ( inAckID == null )
		{
			getBodyNode().removeChild( TAG_ACKID );			
		}
		else
		{
			XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_ACKID, inAckID.toString());
		}	
	}

	public void setSessionID(int inSessionID)
	{	
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_SESSIONID, new Integer(inSessionID).toString());
	}

	public int getSessionID()
	{
		// Any parse failure falls through to -1, the same value as a missing session.
		String value 	= XSTPBase.getChildValue(getBodyNode(), TAG_SESSIONID);

		if ( value != null )
	{
			try
			{
				return Integer.valueOf(value).intValue();
			}
			catch(Exception e)
			{

			}
		}		
		return -1;
	}	

	public Open3GUID getAckID()
	{
		String value 	= XSTPBase.getChildValue(getBodyNode(), TAG_ACKID);

		if ( value != null )
		{
			try
			{
				return new Open3GUID(value);
			}
			catch(Exception e)
			{

			}
		}		
		return null;
	}	
}
