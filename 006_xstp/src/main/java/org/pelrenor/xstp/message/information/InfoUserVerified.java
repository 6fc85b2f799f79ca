package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Inidicates that the user has been verified.
 * 
 */

public class InfoUserVerified
    extends XSTPInformation
{
    public InfoUserVerified()
    {
        super();
        // Information type 22 marks this message as user verified.
        setInformationType(22);
    }
}
