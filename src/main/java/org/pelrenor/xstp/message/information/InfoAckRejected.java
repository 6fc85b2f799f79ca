/*
 * Carries a session ID as decimal body text under the ack-rejected information type.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoAckRejected extends XSTPInformation
{
    public InfoAckRejected()
    {
        setInformationType(IDX_IID_ACK_REJECTED);
    }
    
    public InfoAckRejected(int sessionID)
    {
        this();
        setSessionID(sessionID);
    }
    
    public int getSessionID()
    {
        String id = getBodyValue();
        if (id != null)
        {
            // An absent body value returns -1, and non-numeric text throws NumberFormatException
            // from Integer.valueOf.
            return Integer.valueOf(id).intValue();
        }
        else
        {
            return -1;
        }
    }
    
    public void setSessionID(int id)
    {
        setBody(new Integer(id).toString());
    }
}
