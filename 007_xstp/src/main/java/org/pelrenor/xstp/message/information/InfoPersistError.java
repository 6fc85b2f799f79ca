package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * An information message used to detect to the client that
 * a persistence error has occured.
 *
 */

public class InfoPersistError extends XSTPInformation
{
    
    // Creates a persistence error message (information type 28)
    public InfoPersistError()
    {
        // Every instance of this class is marked as information type 28.
        setInformationType(28);
    }
    
    public InfoPersistError(int sessionID)
    {
        this();
        setSessionID(sessionID);
    }
    
    /**
     * Sets the session ID associated with this error.
     */
    public void setSessionID(int sessionID)
    {
        // The session ID is kept as its decimal text in the message body.
        setBody(new Integer(sessionID).toString());
    }
    
    /**
     * Retrieves the session ID, or 0xFFFFFFFF if
     * the session ID is not set.
     */
    public int getSessionID()
    {
        // A body that is not numeric text makes this throw NumberFormatException. 0xFFFFFFFF
        // equals -1, so a session ID of -1 cannot be told apart from an unset one.
        String val = getBodyValue();
        if (val != null)
            return Integer.valueOf(val).intValue();
        else
            return 0xFFFFFFFF;
    }
    
}
