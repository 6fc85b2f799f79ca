/*
 * Carries the answer to a removal request as one integer response code in the body, written by
 * setResponse and read back by getResponse.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoMsgRemResp extends XSTPInformation
{

	public static final int MSG_REMOVED			= 0;
	public static final int MSG_NOT_FOUND		= 1;
	public static final int DEST_NOT_FOUND		= 2;
	public static final int MSG_MON_DISABLED	= 3;

	public static final String TAG_RESPONSE    	= "response";

	public InfoMsgRemResp()
	{
		super();
		setInformationType( IDX_IID_MSG_REM_RESP );	
	}

	public InfoMsgRemResp(int response)
	{
		this();
		setResponse(response);

	}

	// Response
	public void setResponse(int response)
	{
		// Clearing first leaves one response node, so a repeat call replaces the earlier code.
		clearBody();
		BaseTreeMessage node = new BaseTreeMessage(TAG_RESPONSE, new Integer(response).toString(), true);
		getBodyNode().addChild(node);
	}

	public int getResponse()
	{
		// -1 stands for a missing or non-numeric response and matches none of the codes above.
		int result = -1;

		if(getBodyNode().hasChild(TAG_RESPONSE))
		{
			try{
				result = Integer.valueOf(getBodyNode().getChild(TAG_RESPONSE).getValue()).intValue();
			}catch (Exception e){}
		}
		return result;
	}
}
