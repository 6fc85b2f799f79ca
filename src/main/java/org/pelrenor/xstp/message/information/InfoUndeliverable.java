package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents an undeliverable information message. This message carries
 * the acknowledgement ID of a message that could not be delivered.
 * 
 */

public class InfoUndeliverable extends XSTPInformation {
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoUndeliverable() {
        // Information type 39 identifies undeliverable messages.
        this.setInformationType(IDX_IID_UNDELIVERABLE);
    }
    
    
    /**
     * Constructs a new instance, setting the undelivered message ackID
     *
     * @param ackID    Acknowledgement ID of the undelivered message
     */
    public InfoUndeliverable(Open3GUID ackID) {
        this();
        this.setAckID(ackID);
    }
    
    /**
     * Sets the ackID of the undelivered message
     *
     * @param ackID    Acknowledgement ID of the undelivered message
     */
    public void setAckID(Open3GUID ackID) {
        // The GUID's string form is the whole body, and a null ackID throws NullPointerException.
        this.setBody(ackID.toString());
    }
    
    /**
     * Get the ackID of the undelivered message
     *
     */
    public Open3GUID getAckID() {
        Open3GUID guid = null;
        String value = this.getBodyValue();
        
        if (value != null) {
            try {
                // An unparsable body gives null rather than an exception.
                guid = new Open3GUID(value);
            } catch (Exception e) {}
        }
        
        return guid;
    }

    
}
