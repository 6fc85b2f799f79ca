package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a response informatin message for creating or
 * deleting a Topic on the XSTP server.
 *
 */
public class InfoTopicResponse extends XSTPInformation {

    private BaseTreeMessage _dest = null;
    private BaseTreeMessage _reason = null;
    
    public final static int TOPIC_CREATED = 0;
    public final static int TOPIC_EXISTS = 1;    
    public final static int TOPIC_DESTROYED = 2;
    public final static int TOPIC_IN_USE = 3;
    public final static int SECURITY_VIOLATION = 4;
    
    /**
     * Constructs a new Info_Topic_Response instance setting
     * the message type.
     *
     */
    public InfoTopicResponse() {
        // Information type 18 identifies topic responses.
        this.setInformationType(IDX_IID_TOPIC_RESPONSE);        
    }
    
    /**
     * Constructs a new Info_Topic_Response instance setting
     * the message type and desetination data.
     *
     * @param dest Destination to be reported as created or deleted.
     * @param reason One of the TOPIC_ respons codes.
     * 
     */    
    public InfoTopicResponse(XSTPDestination dest, int reason) {
        this();
        this.setDestination(dest);
        this.setReason(reason);
    }
    
    /**
     * Set the destination used by this info message.
     *
     * @param dest    Destination used by this message
     */
    public void setDestination(XSTPDestination dest) {
        // The destination's own tree node is inserted, and the cache is then re-read by the name
        // "destination".
        XSTPBase.insertOrReplaceChildNode(_body, (BaseTreeMessage)dest.getBaseMessage());        
        _dest = _body.getChild("destination");
    }
    
    /**
     * Sets the reason code.
     *
     * @param code    Reason code.
     */
    public void setReason(int code) {
        XSTPBase.insertOrReplaceChild(_body, "reason", 
                                  (new Integer(code)).toString());
        // The cache must point at the node now in the body, because insertOrReplaceChild may have
        // replaced the earlier one.
        _reason = _body.getChild("reason");                
    }
    
    /**
     * Get the destination.
     *
     * @return Destination data.
     */
    public XSTPDestination getDestination() {
        XSTPDestination dest = null;
        
        if (_dest != null) {
            dest = new XSTPDestination();
            dest.setBaseMessage(_dest);
        }
            
        return dest;
    }
    
    /**
     * Gets the reason code
     *
     * @return code    Reason code.
     */
    public int getReason() {
        if (_reason != null) {
            String str = _reason.getValue();            

            if (str != null) {
                // A non-numeric reason is not caught and throws NumberFormatException.
                return (Integer.valueOf(str)).intValue();
            }                
        }
        
        return -1;
    }
    
    /**
     * Set the base message used by this information message 
     *
     * @param base    Base message used by this information message
     * @return        True if base message contains a valid XSTP document
     */
    public boolean setBaseMessage(BaseMessage base) {
        // The caches are rebuilt from the new body so that the getters reflect the parsed message.
        if (super.setBaseMessage(base)) {
            _reason = this.getBodyNode().getChild("reason");
            _dest = this.getBodyNode().getChild("destination");
            return true;
        } else {
            _reason = null;
            _dest = null;
            return false;
        }
    }

}
