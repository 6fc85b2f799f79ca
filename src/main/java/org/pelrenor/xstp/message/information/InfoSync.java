package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a sync message. A sync message is used to sync
 * online server state information between servers.
 * 
 */
public class InfoSync extends XSTPInformation {
    
    public static final String TAG_STYPE = "sync-type";
    public static final String TAG_SDATA = "sync-data";
    public static final String TAG_DTYPE = "data-type";
    
    public static final String DTYPE_GUID = "guid";
    public static final String DTYPE_DEST = "dest";
    public static final String DTYPE_COUNTER = "counter";


    public static final int SYNC_ERROR = 0;
    public static final int SYNC_START = 1;
    public static final int SYNC_DEST = 2;
    public static final int SYNC_MSG = 3;
    public static final int SYNC_TRANS = 4;
    public static final int SYNC_END = 5;
    public static final int SYNC_DATA = 6;
    
    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoSync() {
        // Information type 42 identifies sync messages.
        this.setInformationType(IDX_IID_SYNC);
    }    
    
    /**
     * Constructs a new instance, setting the message type
     *
     * @param type    message type (one of the SYNC_ constants)
     */
    public InfoSync(int type) {
        this();
        this.setType(type);
    }

    /**
     * Set the message type
     *
     * @param type    message type (one of the SYNC_ constants)
     */    
    public void setType(int type) {
        // The type is stored as text, e.g. SYNC_DEST is stored as "2".
        XSTPBase.insertOrReplaceChild(this.getBodyNode(), TAG_STYPE, (new Integer(type)).toString());
    }
    
    /**
     * Set the sync data
     *
     * @param counter    counter to be sent
     */    
    public void setData(Integer counter) {
        XSTPBase.insertOrReplaceChild(this.getBodyNode(), TAG_SDATA, counter.toString());
        // The data-type attribute tells getData how to parse the value. Without it, getData
        // returns null.
        this.getBodyNode().getChild(TAG_SDATA).addAtt(TAG_DTYPE, DTYPE_COUNTER);        
    }
    
    /**
     * Set the sync data
     *
     * @param dest    destination to be sent
     */    
    public void setData(XSTPDestination dest) {
        // The destination is stored as its XML child, which getData reads back with getChild.
        XSTPBase.insertOrReplaceChild(this.getBodyNode(), TAG_SDATA, null);
        XSTPBase.insertOrReplaceChildNode(this.getBodyNode().getChild(TAG_SDATA), dest);
        this.getBodyNode().getChild(TAG_SDATA).addAtt(TAG_DTYPE, DTYPE_DEST);
    }
    
    /**
     * Set the sync data
     *
     * @param guid    GUID to be sent
     */    
    public void setData(Open3GUID guid) {
        XSTPBase.insertOrReplaceChild(this.getBodyNode(), TAG_SDATA, guid.toString());
        this.getBodyNode().getChild(TAG_SDATA).addAtt(TAG_DTYPE, DTYPE_GUID);
    }
    
    /**
     * Get the type of the sync message
     *
     * @return sync message type (one of the SYNC_ constants, SYNC_ERROR if missing or invalid)
     */    
    public int getType() {
        // SYNC_ERROR (0) doubles as the result when the type is missing or unparsable.
        int type = SYNC_ERROR;
        BaseTreeMessage msg = getBodyNode().getChild(TAG_STYPE);
        
        if (msg != null) {
            try {
                type = (new Integer(msg.getValue())).intValue();
            } catch (Exception e) {}
        } 
        return type;
    }
     
    /**
     * Get the sync data
     *
     * @return sync data to be sent (null if error occurs)
     */      
    public Object getData() {
        BaseTreeMessage msg = getBodyNode().getChild(TAG_SDATA);
        
        if (msg != null) {
            String type = msg.getAtt(TAG_DTYPE);
            
            // Data with no data-type, with an unknown data-type, or that fails to parse all return
            // null.
            if (type == null) {
                return null;
            } else if (type.equals(DTYPE_GUID)) {
                try {
                    return new Open3GUID(msg.getValue());
                } catch (Exception e) {}
            } else if (type.equals(DTYPE_DEST)) {
                try {
                    XSTPBase dest = new XSTPDestination();
                    dest.setBaseMessage(msg.getChild());
                    return dest;
                } catch (Exception e) {}
            } else if (type.equals(DTYPE_COUNTER)) {
                try {              
                    return (new Integer(msg.getValue()));
                } catch (Exception e){}
            }
        }
        
        return null;    
    }
}
