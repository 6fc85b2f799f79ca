/*
 * Request of type 3 that acknowledges a batch of messages. Each XSTPSuperID's node is added as a
 * child of the body, and getSuperIDs wraps those children in new XSTPSuperID objects, in order.
 */
package org.pelrenor.xstp.message.request;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;

/**
 * Acknowledges several messages by their super IDs.
 * 
 */

public class ReqMultiAckMsg
    extends XSTPRequest
{
    public ReqMultiAckMsg()
    {
        super();
        setRequestType(3);
    }

    public ReqMultiAckMsg(XSTPDestination dest, Vector supIDs)
    {
        this();
        setJMSDestination(dest);
        // Every element of supIDs must be an XSTPSuperID, or the cast throws.
        Enumeration idEnum = supIDs.elements();
        while (idEnum.hasMoreElements())
        {
            addSuperID((XSTPSuperID)idEnum.nextElement());
        }
    }

    public Vector getSuperIDs()
    {
        Vector retVal = new Vector();
        BaseTreeMessage supIDsNode = getBodyNode();
        if (getBodyNode().hasChild())
        {
            getBodyNode().resetChildEnum();
            BaseTreeMessage node = null;
            // getChild is called after resetChildEnum to step through the children. The loop ends
            // once the returned node is the same object as getLastChild, so each child is wrapped
            // once.
            do
            { // while not last child
                node = (BaseTreeMessage)supIDsNode.getChild();
                XSTPBase supID = new XSTPSuperID();
                supID.setBaseMessage(node);
                retVal.addElement(supID);
            }
            while (supIDsNode.getLastChild() != node);
        }
        return retVal;
    }

    public void setSuperID(Vector supIDs)
    {
        // Clearing first makes the new vector replace the acknowledged IDs instead of adding to
        // them.
        clearBody();
        Enumeration idEnum = supIDs.elements();
        while (idEnum.hasMoreElements())
        {
            addSuperID((XSTPSuperID)idEnum.nextElement());
        }
    }

    public void addSuperID(XSTPSuperID superID)
    {
        BaseTreeMessage node = getBodyNode();
        node.addChild((BaseTreeMessage)superID.getBaseMessage());
    }
}
