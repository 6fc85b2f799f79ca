/*
 * Information message that holds only its type, which is set to the inherited IDX_IID_SHUTDOWN
 * constant.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoShutdown extends XSTPInformation
{
	public InfoShutdown()
	{
		super();
		setInformationType(IDX_IID_SHUTDOWN);
	}
}
