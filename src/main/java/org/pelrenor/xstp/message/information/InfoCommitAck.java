/*
 * Carries a session ID as decimal body text under the commit-ack information type.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoCommitAck extends XSTPInformation
{
    public InfoCommitAck()
    {
        setInformationType(IDX_IID_COMMIT_ACK);
    }
    
    public InfoCommitAck(int sessionID)
    {
        this();
        setSessionID(sessionID);
    }
    
    public int getSessionID()
    {
        String idStr = getBodyValue();
        if (idStr != null)
        {
            // A missing body value gives -1, and text that is not a number throws
            // NumberFormatException.
            return Integer.valueOf(idStr).intValue();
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
