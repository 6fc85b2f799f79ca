package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents the single acknowledgement message response from the server
 * when using SingleAck
 * 
 */

public class InfoSingleAckMsg extends XSTPInformation {
    
    public static final String TAG_SESSIONID = "sessionID";
    public static final String TAG_ACKID = "ackID";
    
    /**
     * These cache the body nodes so the setters can update values in place; setBaseMessage must
     * refresh them whenever the body is replaced.
     */
    private BaseTreeMessage _sessionID = null;
    private BaseTreeMessage _ackID = null;

    /**
     * Constructs a new instance, setting the information type
     *
     */
    public InfoSingleAckMsg() {
        // Information type 7 identifies single acknowledgement messages.
        this.setInformationType(IDX_IID_SINGLE_ACK_MSG);
    }
    
    /**
     * Constructs a new instance, setting session and ack information
     *
     * @param dest    Destination
     * @param guid    GUID contained in acknowledged message
     * @param session SessionID of client that acknowledged message
     */
    public InfoSingleAckMsg(XSTPDestination dest, Open3GUID guid, int session) {
        this();
        this.setJMSDestination(dest);
        this.setAckID(guid);
        this.setSessionID(session);
    }

    /**
     * Get the ackID
     *
     * @return  GUID contained in acknowledged message
     */
    public Open3GUID getAckID() {
        Open3GUID guid = null;
        
        if (_ackID != null) {
            guid = new Open3GUID(_ackID.getValue());
        }
        
        return guid;
    }

    /**
     * Get the sessionID
     *
     * @return SessionID of client that acknowledged message
     */
    public int getSessionID() {
        int session = -1;
        
        if (_sessionID != null) {
            // Unlike other getters here, a non-numeric value is not caught and throws
            // NumberFormatException.
            session = (new Integer(_sessionID.getValue())).intValue();
        }
        
        return session;
    }
    
    /**
     * Set the ackID
     *
     * @param guid    GUID contained in acknowledged message
     */
    public void setAckID(Open3GUID guid) {
        // The node is added only once, and later calls overwrite its value. A null guid throws
        // NullPointerException.
        if (_ackID == null) {
            _ackID = this.getBodyNode().addChild(new BaseTreeMessage(TAG_ACKID, guid.toString(), true));
        } else {
            _ackID.setValue(guid.toString());
        }
    }
    
    /**
     * Set the sessionID
     *
     * @param session SessionID of client that acknowledged message
     */
    public void setSessionID(int session) {
        if (_sessionID == null) {
            _sessionID = this.getBodyNode().addChild(new BaseTreeMessage(TAG_SESSIONID, 
                                                     (new Integer(session)).toString(), true));
        } else {
            _sessionID.setValue((new Integer(session)).toString());
        }
    }
    
    /**
     * Returns true if required information exists, false otherwise
     *
     * @return boolean    True if message contains required information, false otherwise
     */
    public boolean setBaseMessage(BaseMessage base) {
        if (super.setBaseMessage(base)) {
            // Both caches are re-read from the new body; either becomes null when its tag is
            // missing, and the getters then return null or -1.
            _ackID = this.getBodyNode().getChild(TAG_ACKID);
            _sessionID = this.getBodyNode().getChild(TAG_SESSIONID);
            return true;        
        } else {
            _ackID = null;
            _sessionID = null;
            return false;
        }
    }
    
}
