/*
 * Carries a session ID as the decimal text of the body, tagged with the commit-rollback
 * information type.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoCommitRollback extends XSTPInformation
{
    public InfoCommitRollback()
    {
        setInformationType(IDX_IID_COMMIT_ROLLBACK);
    }
    
    public InfoCommitRollback(int sessionID)
    {
        this();
        setSessionID(sessionID);        
    }
    
    public int getSessionID()
    {
        String idStr = getBodyValue();
        if (idStr != null)
        {
            // Returns -1 when the body has no value; non-numeric text throws NumberFormatException
            // from Integer.valueOf.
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
