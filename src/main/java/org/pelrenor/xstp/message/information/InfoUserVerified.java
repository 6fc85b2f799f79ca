package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents the messages sent from the server when the servers
 * authenticateUser() method indicates that a user is valid.
 * 
 */
public class InfoUserVerified extends XSTPInformation {
    
    /**
     * Constructs a new Info_User_Verified instance, setting
     * the information type.
     *
     */
    public InfoUserVerified() {
        // Information type 20 marks a verified user.
        this.setInformationType(IDX_IID_USER_VERIFIED);
    }    
    
}
