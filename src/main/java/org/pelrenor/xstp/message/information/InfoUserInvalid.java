package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents the messages sent from the server when the servers
 * authenticateUser() method indicates that a user is not valid.
 *
 */
public class InfoUserInvalid extends XSTPInformation {
    
    /**
     * Constructs a new Info_User_Invalid instance, setting
     * the information type.
     *
     */
    public InfoUserInvalid() {
        // Information type 21 marks an invalid user.
        this.setInformationType(IDX_IID_USER_INVALID);
    }    
    
}
