package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Inidicates that the user has been invalidated.
 * 
 */

public class InfoUserInvalid
    extends XSTPInformation
{
    public InfoUserInvalid()
    {
        super();
        // Information type 23 marks this message as user invalidated.
        setInformationType(23);
    }
}
