/*
 * Information message with the IDX_IID_SET_CLIENTID type whose body value is the client ID string,
 * written by setClientID and read by getClientID.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoSetClientID extends XSTPInformation
{
	public InfoSetClientID()
	{
		super();
		setInformationType(IDX_IID_SET_CLIENTID);
	}
	
	public InfoSetClientID(String val)
	{
		this();
		setClientID(val);
	}
	
	public void setClientID(String val)
	{
    setBody(val);
  }

	public String getClientID() 
	{
		return getBodyValue();
	}
}
