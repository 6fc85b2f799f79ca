/*
 * Carries a single URL string as the body's own value, written by setURL and read back unchanged
 * by getURL.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemServer extends XSTPInformation
{
	public InfoRemServer()
	{
		super();
		setInformationType( IDX_IID_REM_SERVER );	
	}

	public InfoRemServer(String inURL)
	{
		this();
		setURL(inURL);
	}

	
	public String getURL()
	{
		return getBodyValue();
	}

	public void setURL(String inURL)
	{
		setBody(inURL);
	}
}
