package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Commit-end request whose whole body is the session ID as a decimal string.
 */
public class ReqCommitEnd extends XSTPRequest
{
	/**
	 * Constructs a new ReqCommitEnd XSTPRequest with an invalid session ID
	 */
	public ReqCommitEnd()
	{
		setRequestType(IDX_RID_COMMIT_END);
	}

	/**
	 * Constructs a new ReqCommitEnd XSTPRequest with the given session ID
	 * @param sessionID The session ID
	 */
	public ReqCommitEnd(int sessionID)
	{
		this();
		setSessionID(sessionID);
	}

	/**
	 * Returns the session ID used as the basis for this commit end request
	 * @return The session ID used as the basis for this commit end request
	 */
	public int getSessionID()
	{
		// With no body this returns -1; a body that is not a decimal number makes Integer.valueOf
		// throw.
		String s = getBodyValue();
		if (s != null)
			return(Integer.valueOf(s).intValue());
		else
			return(-1);
	}

	/**
	 * Sets the session ID used as a basis for this commit end request
	 * @param sessionID The session ID 
	 */
	public void setSessionID(int sessionID)
	{
		setBody(new Integer(sessionID).toString());
	}
}
