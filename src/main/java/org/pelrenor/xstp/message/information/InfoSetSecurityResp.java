package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a set security response information message. This message
 * contains data indicating the response to a set security request. A 0 is returned
 * on success, 1 on a read error, 2 on a write error and 3 if the class value is invalid
 * 
 */

public class InfoSetSecurityResp extends XSTPInformation {
        
    public static final int SUCCESS = 0;
    public static final int READ_ERR = 1;
    public static final int WRITE_ERR = 2;    
    public static final int INVALID_CLASS = 3;
    
    public static final String TAG_RESPONSE = "response";
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoSetSecurityResp() {
        // Information type 53 identifies set security responses.
        this.setInformationType(IDX_IID_SET_SECURITY_RESP);
    }
    
    /**
     * Constructs a new instance, setting the response
     *
     * @param response    Response to set of security request
     */
    public InfoSetSecurityResp(int response) {
        this();
        this.setResponse(response);
    }
    
    /**
     * Sets the response data
     *
     * @param response    Response to set of security request
     */
    public void setResponse(int response) {
        // The body is cleared first, so only one response node ever exists.
        this.clearBody();
        this.getBodyNode().addChild(new BaseTreeMessage(TAG_RESPONSE, (new Integer(response)).toString(), 
                                                        true));
    }

    /**
     * Returns the response data
     *
     * @return Response to set of security request
     */
    public int getResponse() {
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);
       
        if (resp != null) {
            try {
                // A missing or non-numeric response yields -1, which is outside the codes 0 to 3.
                return (new Integer(resp.getValue())).intValue();
            } catch (Exception e) {}
        }
        
        return -1;
    }
        
}
