package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a security information message. This message is used
 * to set or get the security configuration for this server.
 * 
 */

public class InfoSecurity extends XSTPInformation {
    
    public static final String TAG_SECURITY = "security";
    public static final String TAG_CLASSNAME = "classname";
    public static final String TAG_ENCRYPT = "encrypt";
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoSecurity() {
        // Information type 52 identifies security messages.
        this.setInformationType(IDX_IID_SECURITY);
    }
    
    /**
     * Constructs a new instance, setting security and classname infomation
     *
     * @param security    Base message containing required security data
     * @param classname   Classname of server security.
     * @param encrypt True if communications between the client and server need to be encrypted
     */
    public InfoSecurity(BaseTreeMessage security, String classname, boolean encrypt) {
        this();
        this.setSecurity(security);
        this.setClassname(classname);
        this.setEncrypt(encrypt);
    }
    
    /**
     * Sets the security data for this server
     *
     * @param security    Base message containing security data
     */
    public void setSecurity(BaseTreeMessage security) {
        // The security payload is wrapped in a fresh "security" node, so calling this again
        // replaces the whole wrapper rather than adding a second child under the old one.
        BaseTreeMessage sec = new BaseTreeMessage(TAG_SECURITY, null, true);
        sec.addChild(security);
        XSTPBase.insertOrReplaceChildNode(this.getBodyNode(), sec);
    }    

    /**
     * Sets the classname used to set security data 
     *
     * @param classname    Classname to set security data 
     */
    public void setClassname(String classname) {
        BaseTreeMessage cls = new BaseTreeMessage(TAG_CLASSNAME, classname, true);
        XSTPBase.insertOrReplaceChildNode(this.getBodyNode(), cls);
    }
        
    /**
     * Sets the encryption flag 
     *
     * @param encrypt    True if communications between the client and server need to be 
     *                   encrypted.
     */
    public void setEncrypt(boolean encrypt) {
        // Stored as the text "true" or "false", which getEncrypt parses back.
        BaseTreeMessage encr = new BaseTreeMessage(TAG_ENCRYPT, (new Boolean(encrypt)).toString(), true);
        XSTPBase.insertOrReplaceChildNode(this.getBodyNode(), encr);
    }            
        
    /**
     * Get security data from this information message
     *
     * @return Base tree message containing required security data
     */
    public BaseTreeMessage getSecurity() {
        BaseTreeMessage msg = null;
                
        if (this.getBodyNode().hasChild(TAG_SECURITY)) {
            // Only the first child of the wrapper is returned; null when no security node has been
            // set.
            msg = this.getBodyNode().getChild(TAG_SECURITY).getChild();
        }
        
        return msg;
    }
    
    /**
     * Get the security class name used to set security data
     *
     * @return Classname to use in setting required security data
     */
    public String getClassname() {
        String str = null;
        
        if (this.getBodyNode().hasChild(TAG_CLASSNAME)) {
            str = this.getBodyNode().getChild(TAG_CLASSNAME).getValue();
        }
        
        return str;
    }
    
    /**
     * Get the encryption flag
     *
     * @return Boolean containing encryption flag (true if communications need to be encrypted)
     */
    public boolean getEncrypt() {
        // A missing encrypt node reads as false; any text other than "true", ignoring case, also
        // reads as false.
        boolean encrypt = false;
        
        if (this.getBodyNode().hasChild(TAG_ENCRYPT)) {
            encrypt = new Boolean(this.getBodyNode().getChild(TAG_ENCRYPT).getValue());
        }
        
        return encrypt;
    }
    
}
