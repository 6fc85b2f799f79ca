package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a server instance information message. This message provides
 * information on the instance of the server.
 * 
 */

public class InfoServerInstance extends XSTPInformation {
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoServerInstance() {
        // Information type 38 identifies server instance messages.
        this.setInformationType(IDX_IID_SERVER_INSTANCE);
    }
    
    /**
     * Constructs a new instance, setting the servers instance number
     *
     * @param instance       Instance number of this server
     */
    public InfoServerInstance(int instance) {
        this();
        this.setInstance(instance);
    }
    
    /**
     * Get the instance number for this server
     *
     * @return Instance number, -1 if it is missing or invalid
     */
    public int getInstance() {
        // -1 is returned when the body is absent or not a valid integer, so -1 cannot be told
        // apart from a real instance of -1.
        int inst = -1;
        String value = this.getBodyValue();
        
        if (value != null) {
            try {
                inst = (new Integer(value)).intValue();
            } catch (Exception e) {}
        }
        
        return inst;
    }
    
    /**
     * Sets the instance for this server
     *
     * @param instance    Instance number of this server
     */
    public void setInstance(int instance) {
        // The instance number is the whole body text, e.g. 3 is stored as "3".
        this.setBody(new Integer(instance).toString());
    }
    
}
