/*
 * Carries a session ID as decimal body text under the invalid-destination information type.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoInvalidDest extends XSTPInformation
{
    public InfoInvalidDest()
    {
        setInformationType(IDX_IID_INVALID_DEST);
    }
    
    public InfoInvalidDest(int sessionID)
    {
        this();
        setSessionID(sessionID);
    }
    
    public void setSessionID(int sessionID)
    {
        super.setBody(new Integer(sessionID).toString());
    }

    public int getSessionID()
    {
        String sID = getBodyValue();
        if (sID != null)
        {
            // Returns -1 when the body has no value; text that is not a number throws
            // NumberFormatException.
            return Integer.valueOf(sID).intValue();
        }
        else
        {
            return -1;
        }
    }
}
