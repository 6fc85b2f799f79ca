/*
 * Reports a failed topic creation as two body children: the destination element and a reason
 * element with a numeric code. Setters insert or replace a child and cache it by name. Getters
 * work only from the caches, which setBaseMessage reloads from a received message or clears when
 * the base class rejects it.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Give user-sensible error for other end. Reasons could be:
 * - No such topic can be created ("Too many topics on server") 
 * - Security error ("Not allowed to create topic")
 */
public class InfoCreateTopicError extends XSTPInformation
{
    private BaseTreeMessage _dest = null;
    private BaseTreeMessage _reason = null;
    
    /**
     * Codes written as decimal text by setReason; getReason gives -1 when no reason is present.
     */
    public static final int DEST_LIMIT_EXCEEDED = 0;
    public static final int SECURITY_VIOLATION = 1;
    
    public InfoCreateTopicError()
    {
        setInformationType(IDX_IID_CREATE_TOPIC_ERR);
    }

    public InfoCreateTopicError(XSTPDestination dest, int errReason)
    {
        this();
        setDestination(dest);
        setReason(errReason);
    }
    
    public void setDestination(XSTPDestination dest)
    {
        insertOrReplaceChildNode(_body, (BaseTreeMessage)dest.getBaseMessage());
        // Found again by the name "destination", so getDestination sees the node only when the
        // destination element uses that name.
        _dest = _body.getChild("destination");
    }
    
    public void setReason(int reason)
    {
        insertOrReplaceChild(_body, "reason", new Integer(reason).toString());
        _reason = _body.getChild("reason");
    }
    
    public XSTPDestination getDestination()
    {
        XSTPDestination dest = null;
        if (_dest != null)
        {
            dest = new XSTPDestination();
            dest.setBaseMessage(_dest);
        }
        return dest;
    }
    
    public int getReason()
    {
        int ret = -1;
        if (_reason != null)
        {
            String r = _reason.getValue();
            if (r != null)
            {
                // DEST_LIMIT_EXCEEDED is stored as "0" and read back as 0; non-numeric text throws
                // NumberFormatException.
                ret = Integer.valueOf(r).intValue();
            }
        }
        return ret;
    }
    
    public boolean setBaseMessage(BaseMessage message)
    {
        if (super.setBaseMessage(message))
        {
            _reason = getBodyNode().getChild("reason");
            _dest = getBodyNode().getChild("destination");
            return true;
        }
        else
        {
            _reason = null;
            _dest = null;
            return false;
        }
    }
}
