/*
 * Information message carrying nothing beyond its type, which is set to the inherited
 * IDX_IID_DATA_STARTED constant.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoDataStarted extends XSTPInformation
{

	public InfoDataStarted()
	{
		super();
		setInformationType(IDX_IID_DATA_STARTED);
	}
}
