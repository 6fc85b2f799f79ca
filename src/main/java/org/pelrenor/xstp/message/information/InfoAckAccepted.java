/*
 * Carries a session ID as the decimal text of the information body, tagged with the ack-accepted
 * information type.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoAckAccepted extends XSTPInformation
{
    public InfoAckAccepted()
    {
        setInformationType(IDX_IID_ACK_ACCEPTED);
    }
    
    public InfoAckAccepted(int sessionID)
    {
        this();
        setSessionID(sessionID);
    }

    public int getSessionID()
    {
        String id = getBodyValue();
        if (id != null)
        {
            // Body text that is not a number makes Integer.valueOf throw NumberFormatException; an
            // absent body value gives -1.
            return Integer.valueOf(id).intValue();
        }
        else
        {
            return -1;
        }
    }

    public void setSessionID(int sessionID)
    {
        super.setBody(new Integer(sessionID).toString());
    }
}
