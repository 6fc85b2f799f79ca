/*
 * Builds and reads an information message whose body carries a message ID, an acknowledgement ID
 * and a session ID, each as its own named child node. The constructor fixes the information type.
 * Each setter writes or replaces one child, and each getter parses that child's text back,
 * returning -1 or null when the child is missing or its text does not parse.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoMsgPersisted extends XSTPInformation
{



	public static String TAG_ACKID			= "ackID";
	public static String TAG_MSGID			= "msgID";
	public static String TAG_SESSIONID		= "sessionID";

	public InfoMsgPersisted()
	{
		super();
		setInformationType( IDX_IID_MSG_PERSISTED );	
	}

	public InfoMsgPersisted(int sessionID)
	{
		this();
		setSessionID(sessionID);
	}

	public InfoMsgPersisted(Open3GUID inMsgID, Open3GUID inAckID)
	{
		this();
		setMsgID(inMsgID);
		setAckID(inAckID);
	}

	public void setSessionID(int inSessionID)
	{	
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_SESSIONID, new Integer(inSessionID).toString());
	}

	public void setAckID(Open3GUID inAckID)
	{
		// A null ack ID removes the ackID child instead of storing text, so getAckID then returns
		// null.
		if ( inAckID == null )
		{
			getBodyNode().removeChild( TAG_ACKID );			
		}
		else
		{
			XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_ACKID, inAckID.toString());
		}
	}

	public void setMsgID(Open3GUID inMsgID)
	{	
		// Unlike setAckID, a null ID is not handled here, so callers must pass one.
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_MSGID, inMsgID.toString());
	}

	public int getSessionID()
	{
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


	public Open3GUID getMsgID()
	{
		String value 	= XSTPBase.getChildValue(getBodyNode(), TAG_MSGID);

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
