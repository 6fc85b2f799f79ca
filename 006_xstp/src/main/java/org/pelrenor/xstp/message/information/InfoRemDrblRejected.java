/*
 * Information message with type code 27 that stores a single integer in its body as decimal text,
 * e.g. 12 becomes "12".
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemDrblRejected extends XSTPInformation
{
	public InfoRemDrblRejected()
	{
		super();
		setInformationType(27);
	}
	
	public InfoRemDrblRejected(int inval)
	{
		this();
		setSessionID(inval);
	}

	public void setSessionID(int id)
	{
    setBody(new Integer(id).toString());
  }

	public int getSessionID() 
	{
		// -1 stands for a missing body value; unparsable text throws NumberFormatException.
		String tmp = getBodyValue();
		if (tmp != null)
			return Integer.valueOf(tmp).intValue();
		else
			return -1;
	}
}
