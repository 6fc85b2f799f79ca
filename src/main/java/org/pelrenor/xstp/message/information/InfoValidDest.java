package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents the valid destination information message. This message
 * carries the sessionID of a client.
 * 
 */

public class InfoValidDest extends XSTPInformation {
    
    /**
     * Constructs a new instance, setting the message type.
     *
     */
    public InfoValidDest() {
        // Information type 22 identifies valid destination messages.
        this.setInformationType(IDX_IID_VALID_DEST);
    }
    
    
    /**
     * Constructs a new instance, setting the session ID
     *
     * @param id    session ID of the client
     */
    public InfoValidDest(int id) {
        this();
        this.setSessionID(id);
    }
    
    /**
     * Sets the session ID for this client.
     *
     */
    public void setSessionID(int id) {
        this.setBody((new Integer(id)).toString());
    }
    
    /**
     * Get the sessionID carried by this message
     *
     */
    public int getSessionID() {
        String value = this.getBodyValue();
        
        if (value != null) {
            // A non-numeric body throws NumberFormatException, and a missing body gives -1.
            return (Integer.valueOf(value)).intValue();
        }
        
        return -1;
    }
    
}
