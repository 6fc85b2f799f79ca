/*
 * Carries one destination as the body's child and caches that node in _dest. setDestination and
 * setBaseMessage keep the cache current, so getDestination can wrap it.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoCreateDurable extends XSTPInformation
{
    private BaseTreeMessage _dest = null;
       
    public InfoCreateDurable()
    {
        setInformationType(IDX_IID_CREATE_DURABLE);
    }
    
    public InfoCreateDurable(XSTPDestination dest)
    {
        this();
        setDestination(dest);
    }
 
    public XSTPDestination getDestination()
    {
        if (_dest != null)
        {
            // Each call returns a new XSTPDestination wrapped around the cached node, or null when
            // no destination is set.
            XSTPDestination dest = new XSTPDestination();
            dest.setBaseMessage(_dest);
            return dest;
        }
        else
        {
            return null;
        }
    }
        
    public void setDestination(XSTPDestination dest)
    {
        // dest must not be null. Its node becomes the body's child and is then read back into the
        // cache.
        setBody((BaseTreeMessage)dest.getBaseMessage());
        _dest = getBodyNode().getChild();
    }

    /** override to keep the cached destination node in sync */
    public boolean setBaseMessage(BaseMessage message)
    {
        if (super.setBaseMessage(message))
        {
            _dest = getBodyNode().getChild();
            return true;
        }
        else
        {
            _dest = null;
            return false;
        }
    }
}
