/*
 * Collects accepted client deregistrations by appending each client's element as a body child,
 * with no wrapper element. getRegistrations walks those children through the body's child
 * enumeration. It wraps each one in a new XSTPClient and returns an iterator over a fresh list.
 */
package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Holds one or more accepted client deregistrations at the same time.
 */
public class InfoDeregAccepted extends XSTPInformation
{
    public InfoDeregAccepted()
    {
        setInformationType(IDX_IID_DEREG_ACCEPTED);
    }
    
    public InfoDeregAccepted(XSTPClient client)
    {
        this();
        addRegistration(client);
    }
    
    public InfoDeregAccepted(Collection clients)
    {
        this();
        addMultipleRegistrations(clients);
    }
    
    public void clearRegistrations()
    {
        clearBody();
    }
    
    public void addRegistration(XSTPClient client)
    {
        _body.addChild((BaseTreeMessage)client.getBaseMessage());
    }
    
    public void addMultipleRegistrations(Collection clients)
    {
        for (Iterator i = clients.iterator(); i.hasNext();)
        {
            // Each element must be an XSTPClient; any other type throws ClassCastException.
            XSTPClient reg = (XSTPClient)i.next();
            addRegistration(reg);
        }
    }
    
    public Iterator getRegistrations()
    {
        ArrayList regs = new ArrayList();        
        if (_body.hasChild())
        {
            BaseTreeMessage child = null;
            // The enumeration is reset first, so the walk starts at the first child. The walk ends
            // when getChild returns null or when the child just read is, by identity, the last
            // child.
            _body.resetChildEnum();
            while ((child = _body.getChild()) != null)
            {
                XSTPClient reg = new XSTPClient();
                reg.setBaseMessage(child);
                regs.add(reg);
                
                if (child == _body.getLastChild())
                {
                    // end of list
                    break;
                }
            }
        }
        return regs.iterator();
    }
}
