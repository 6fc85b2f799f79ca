/*
 * Request of type 8 asking to validate a destination for a session. A "dest-info" node in the body
 * holds the session ID as an attribute and the destination's node as a child. _destInfo tracks
 * that node, and setBaseMessage re-points it so the getters read parsed messages.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Validates a destination
 * 
 */

public class ReqValidateDest
    extends XSTPRequest
{
    private BaseTreeMessage _destInfo = null;

    public ReqValidateDest()
    {
        super();
        setRequestType(8);
        _destInfo = new BaseTreeMessage("dest-info", null, false);
        setBody(_destInfo);
    }

    public ReqValidateDest(int id, XSTPDestination dest)
    {
        this();
        setSessionID(id);
        setDestination(dest);
    }

    public void setSessionID(int id)
    {
        _destInfo.removeAtt("sessionID");
        _destInfo.addAtt("sessionID", new Integer(id).toString());
    }

    public void setDestination(XSTPDestination dest)
    {
        BaseTreeMessage baseDest = (BaseTreeMessage)dest.getBaseMessage();
        // Any child with the same name as the new destination node is removed first, so repeated
        // calls swap the destination instead of adding a second one.
        _destInfo.removeChild(baseDest.getName());
        _destInfo.addChild(baseDest);
    }

    public int getSessionID()
    {
        String idStr = _destInfo.getAtt("sessionID");
        if (idStr != null)
        {
            // Stored as decimal text; the result is -1 when there is no sessionID attribute.
            return Integer.valueOf(idStr).intValue();
        }
        return -1;
    }

    public XSTPDestination getDestination()
    {
        // Only the child returned by getChild is read back and wrapped in a new XSTPDestination;
        // the result is null when there is none.
        BaseTreeMessage baseDest = (BaseTreeMessage)_destInfo.getChild();
        if (baseDest != null)
        {
            XSTPDestination dest = new XSTPDestination();
            dest.setBaseMessage(baseDest);
            return dest;
        }
        return null;
    }

    public boolean setBaseMessage(BaseMessage msg)
    {
        boolean retVal = super.setBaseMessage(msg);
        if (!retVal)
        {
            _destInfo = null;
        }
        else
        {
            // An empty "dest-info" node is created when the parsed body has no child.
            _destInfo = (BaseTreeMessage)getBodyNode().getChild();
            if (_destInfo == null)
            {
                _destInfo = new BaseTreeMessage("dest-info", null, false);
                setBody(_destInfo);
            }
        }
        return retVal;
    }
}
