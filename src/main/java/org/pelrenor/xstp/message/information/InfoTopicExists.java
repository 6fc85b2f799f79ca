/*
 * Information message of type 20 stating that a destination exists. The destination's node becomes
 * the body, and _dest caches the body's child so getDestination can build a new XSTPDestination
 * from it.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Inidicates that the destination exists
 * 
 */

public class InfoTopicExists
    extends XSTPInformation
{
    private BaseTreeMessage _dest = null;

    public InfoTopicExists()
    {
        super();
        setInformationType(20);
    }

    public InfoTopicExists(XSTPDestination dest)
    {
        this();
        setDestination(dest);
    }

    public XSTPDestination getDestination()
    {
        if (_dest != null)
        {
            XSTPDestination dest = new XSTPDestination();
            dest.setBaseMessage(_dest);
            return dest;
        }
        return null;
    }

    public void setDestination(XSTPDestination dest)
    {
        setBody((BaseTreeMessage)dest.getBaseMessage());
        // Read back after setBody so the cache matches the stored body.
        _dest = getBodyNode().getChild();
    }

    public boolean setBaseMessage(BaseMessage msg)
    {
        boolean retVal = super.setBaseMessage(msg);
        if (!retVal)
        {
            _dest = null;
        }
        else
        {
            // Null here when the parsed body has no child, and getDestination then returns null.
            _dest = getBodyNode().getChild();
        }
        return retVal;
    }
}
