package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a server module information message. This message carries
 * the list of modules provided by a server or a response to a module request.
 * 
 */

public class InfoServerModule extends XSTPInformation {
        
    public static final int MODULE_LIST = 0;
    public static final int MODULE_COMPLETED = 1;
    public static final int MODULE_ERROR = 2;
    
    public static final String TAG_MODULE = "module";
    public static final String TAG_RESPONSE = "response";
    public static final String TAG_TYPE = "type";
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoServerModule() {
        // Information type 44 identifies server module messages.
        this.setInformationType(IDX_IID_SERVER_MODULE);
    }    
       
    /**
     * Constructs a new instance, setting the type of the response
     *
     * @param type    Response type
     */    
    public InfoServerModule(int type) {
        this();
        this.setType(type);
    }
    
    /**
     * Constructs a new instance, setting a response
     *
     * @param type        Response type
     * @param response    Response (exception message if an error occurred and null otherwise) 
     */    
    public InfoServerModule(int type, String response) {
        this();
        this.setType(type);
        this.setResponse(response);                
    }
    
    /**
     * Constructs a new instance, setting the list of modules provided by this server
     *
     * @param iter    Iterator containing the list of modules
     */    
    public InfoServerModule(Iterator iter) {
        this();
        this.setList(iter);
    }
        
    /**
     * Sets the type of the response
     *
     * @param type    Response type
     */
    public void setType(int type) {
        // The response node is created once and reused, so setType and setResponse may be called
        // in either order without losing each other's data.
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);
        
        if (resp == null) {
            resp = new BaseTreeMessage(TAG_RESPONSE, null, true);
            XSTPBase.insertOrReplaceChildNode(this.getBodyNode(), resp);
        }
        
        // The type is kept as an attribute of the response node, while the response text is its
        // value.
        XSTPBase.insertOrReplaceAtt(resp, TAG_TYPE, new Integer(type).toString());
    }

    /**
     * Sets a response indicating an error occurred
     *
     * @param response    Response (exception message if an error occurred and null otherwise) 
     */
    public void setResponse(String response) {
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);
        
        if (resp == null) {
            resp = new BaseTreeMessage(TAG_RESPONSE, null, true);
            XSTPBase.insertOrReplaceChildNode(this.getBodyNode(), resp);
        }
        
        resp.setValue(response);
    }    
    
    /**
     * Sets the list of modules supported by this server
     *
     * @param iter    List of module classes
     */
    public void setList(Iterator iter) {
        // All earlier module nodes are removed first, so a second call replaces the list instead
        // of appending to it.
        while (this.getBodyNode().hasChild(TAG_MODULE)) {
            this.getBodyNode().removeChild(TAG_MODULE);
        }
        
        // A module list is always marked MODULE_LIST.
        this.setType(MODULE_LIST);
        while (iter.hasNext()) {
            // Each element must be a String; any other type throws ClassCastException.
            String className = (String)iter.next();            
            BaseTreeMessage module = new BaseTreeMessage(TAG_MODULE, className, true);
            this.getBodyNode().addChild(module);
        }
    }
       
    /**
     * Gets the type of the response in this server module information message
     *
     * @return int    Type of the response, -1 is returned if an exception occurs
     */
    public int getType() {
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);
        
        if (resp != null) {
            try {
                // A missing or non-numeric type attribute falls through to -1.
                return (new Integer(resp.getAtt(TAG_TYPE))).intValue();
            } catch (Exception e) {}
        }
        
        return -1;
    }

    /**
     * Gets the response in this server module information message (an exception message
     * if a problem occured)
     *
     * @return String    Exception message (null if no error occured)
     */
    public String getResponse() {
        BaseTreeMessage resp = this.getBodyNode().getChild(TAG_RESPONSE);

        if (resp != null) {
            return resp.getValue();
        }
        
        return null;
    }
        
    /**
     * Returns the list of modules provided by this server
     *
     * @return Iteratory containing the list of modules
     */
    public Iterator getList() {
        ArrayList list = new ArrayList();
        // The first module child is taken as the stopping point; collection begins from the first
        // body child after the enumeration reset.
        BaseTreeMessage last = this.getBodyNode().getChild(TAG_MODULE);
        this.getBodyNode().resetNamedEnum();
        BaseTreeMessage child = this.getBodyNode().getNextChild();
        
        // Collects values until the enumeration reaches the node returned by getChild; with no
        // module node there is nothing to collect.
        if (last != null) {
            do {
                list.add(child.getValue());
                child = this.getBodyNode().getNextChild();
            } while (child != last);
        }

        return list.iterator();
    }
    
}
