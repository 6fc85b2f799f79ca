/*
 * Request of type 4 that acknowledges one message. The XSTPSuperID's node becomes the body, and
 * _superID caches the body's child so getSuperID can wrap it again.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;

/**
 * Acknowledges a single message by its super ID.
 * 
 */

public class ReqSingleAckMsg
    extends XSTPRequest
{
    private BaseTreeMessage _superID = null;

    public ReqSingleAckMsg()
    {
        super();
        setRequestType(4);
    }

    public ReqSingleAckMsg(XSTPDestination dest, XSTPSuperID supID)
    {
        this();
        setJMSDestination(dest);
        setSuperID(supID);
    }

    public XSTPSuperID getSuperID()
    {
        if (_superID != null)
        {
            // Builds a new wrapper on each call; returns null until a super ID is set or parsed.
            XSTPSuperID supID = new XSTPSuperID();
            supID.setBaseMessage(_superID);
            return supID;
        }
        return null;
    }

    public void setSuperID(XSTPSuperID supID)
    {
        setBody((BaseTreeMessage)supID.getBaseMessage());
        // Must run after setBody, because the cache is read back from the updated body.
        _superID = (BaseTreeMessage)getBodyNode().getChild();
    }

    public boolean setBaseMessage(BaseMessage msg)
    {
        boolean retVal = super.setBaseMessage(msg);
        if (!retVal)
        {
            _superID = null;
        }
        else
        {
            // No empty node is created here, so a parsed body with no child makes getSuperID
            // return null.
            _superID = (BaseTreeMessage)getBodyNode().getChild();
        }
        return retVal;
    }
}
