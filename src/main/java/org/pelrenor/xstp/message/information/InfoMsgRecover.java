/*
 * Information message with no body of its own whose type is set to the inherited
 * IDX_IID_MSG_RECOVER constant.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoMsgRecover extends XSTPInformation
{
	public InfoMsgRecover()
	{
		super();
		setInformationType(IDX_IID_MSG_RECOVER);
	}
}
