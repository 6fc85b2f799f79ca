/*
 * Information message that adds no body, only its type, set to the inherited IDX_IID_DATA_STOPPED
 * constant.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoDataStopped extends XSTPInformation
{
	public InfoDataStopped()
	{
		super();
		setInformationType(IDX_IID_DATA_STOPPED);
	}
}
