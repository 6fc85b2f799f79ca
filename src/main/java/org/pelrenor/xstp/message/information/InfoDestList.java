/*
 * Sends a list of destinations as sibling body children and rebuilds XSTPDestination objects from
 * them in body order.
 */
package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * A list of destinations is just stored as a bunch of XSTPDestinations
 * in the body. There is no start/end tag around them.
 */
public class InfoDestList extends XSTPInformation
{
    public InfoDestList()
    {
        setInformationType(IDX_IID_DEST_LIST);
    }
    
    public InfoDestList(Iterator dests)
    {
        this();
        setDests(dests);
    }
    
    public void setDests(Iterator dests)
    {
        // Clearing first makes each call replace the whole list. The iterator is used up, and
        // every item must be an XSTPDestination.
        clearBody();
        while (dests.hasNext())
        {
            XSTPDestination dest = (XSTPDestination)dests.next();
            getBodyNode().addChild((BaseTreeMessage)dest.getBaseMessage());
        }
    }
    
    public Iterator getDests()
    {
        ArrayList dests = new ArrayList();
        if (getBodyNode().hasChild())
        {
            getBodyNode().resetChildEnum();
            BaseTreeMessage child = null;
            // The do-while runs at least once, which the hasChild check makes safe. It stops after
            // the child that is identical to the last child, so three children give three
            // destinations.
            do
            {
                child = getBodyNode().getChild();
                XSTPDestination dest = new XSTPDestination();
                dest.setBaseMessage(child);
                dests.add(dest);
            }
            while (child != getBodyNode().getLastChild());
        }
        return dests.iterator();
    }
}
