/*
 * Request of type 9 that names a durable subscription to remove by client ID, subscription name
 * and session ID, all kept as attributes on one "durable-info" node in the body. _durableInfo
 * points at that node, and setBaseMessage re-points it at a parsed message's node so later getters
 * and setters act on that message.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests the removal of a durable subscription.
 *  
 */

public class ReqRemoveDurable
    extends XSTPRequest
{
    /**
     * Set to null after a failed setBaseMessage, which is why the getters check it.
     */
    private BaseTreeMessage _durableInfo = null;

    public ReqRemoveDurable()
    {
        super();
        setRequestType(9);
        _durableInfo = new BaseTreeMessage("durable-info", null, false);
        setBody(_durableInfo);
    }

    public ReqRemoveDurable(String cid, String name, int sessionID)
    {
        this();
        setClientID(cid);
        setDurableName(name);
        setSessionID(sessionID);
    }

    public void setClientID(String cid)
    {
        // Removing first leaves a single clientID attribute when the setter is called again.
        _durableInfo.removeAtt("clientID");
        _durableInfo.addAtt("clientID", cid);
    }

    public void setDurableName(String name)
    {
        _durableInfo.removeAtt("name");
        _durableInfo.addAtt("name", name);
    }

    public void setSessionID(int sessionID)
    {
        _durableInfo.removeAtt("sessionID");
        _durableInfo.addAtt("sessionID", new Integer(sessionID).toString());
    }

    public String getClientID()
    {
        if (_durableInfo != null)
        {
            return _durableInfo.getAtt("clientID");
        }
        return null;
    }

    public String getDurableName()
    {
        if (_durableInfo != null)
        {
            return _durableInfo.getAtt("name");
        }
        return null;
    }

    public int getSessionID()
    {
        String idStr = null;
        if (_durableInfo != null)
        {
            idStr = _durableInfo.getAtt("sessionID");
        }
        if (idStr != null)
        {
            // The session ID is stored as decimal text, so 7 is kept as "7". The result is -1 when
            // there is no node or no attribute.
            return Integer.valueOf(idStr).intValue();
        }
        return -1;
    }

    public boolean setBaseMessage(BaseMessage msg)
    {
        boolean retVal = super.setBaseMessage(msg);
        if (!retVal)
        {
            _durableInfo = null;
        }
        else
        {
            // A body without a child gets a fresh empty node, so the setters have somewhere to
            // write.
            _durableInfo = (BaseTreeMessage)getBodyNode().getChild();
            if (_durableInfo == null)
            {
                _durableInfo = new BaseTreeMessage("durable-info", null, false);
                setBody(_durableInfo);
            }
        }
        return retVal;
    }
}
