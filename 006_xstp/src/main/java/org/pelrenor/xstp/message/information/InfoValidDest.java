/*
 * Information message of type 24 whose body carries a session ID written as decimal text.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Inidicates that the destination is valid
 * 
 */

public class InfoValidDest
    extends XSTPInformation
{
    public InfoValidDest()
    {
        super();
        setInformationType(24);
    }

    public InfoValidDest(int id)
    {
        this();
        setSessionID(id);
    }

    public void setSessionID(int id)
    {
        setBody(new Integer(id).toString());
    }

    public int getSessionID()
    {
        String idStr = getBodyValue();
        if (idStr != null)
        {
            // Parses the text written by setSessionID, so 42 stored as "42" reads back as 42; a
            // missing body gives -1.
            return Integer.valueOf(idStr).intValue();
        }
        return -1;
    }
}
