package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a set configuration response information message. This message
 * contains data indicating the response to a set configuration request. A 0 is returned
 * on success, 1 on a read error and 2 on a write error.
 * 
 */

public class InfoSetConfigResp extends XSTPInformation {
        
    public static final int SUCCESS = 0;
    public static final int READ_ERR = 1;
    public static final int WRITE_ERR = 2;    
    
    public static final String TAG_RESPONSE = "response";
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoSetConfigResp() {
        // Information type 51 identifies set configuration responses.
        this.setInformationType(IDX_IID_SET_CONFIG_RESP);
    }
    
    /**
     * Constructs a new instance, setting the response
     *
     * @param response    Response to set of configuration request
     */
    public InfoSetConfigResp(int response) {
        this();
        this.setResponse(response);
    }
    
    /**
     * Sets the response data
     *
     * @param response    Response to set of configuration request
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
     * @return Response to set of configuration request
     */
    public int getResponse() {
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);
       
        if (resp != null) {
            try {
                // A missing or non-numeric response yields -1, which is outside the SUCCESS,
                // READ_ERR and WRITE_ERR codes.
                return (new Integer(resp.getValue())).intValue();
            } catch (Exception e) {}
        }
        
        return -1;
    }
        
}
