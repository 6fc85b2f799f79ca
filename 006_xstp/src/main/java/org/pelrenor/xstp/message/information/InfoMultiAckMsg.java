/*
 * Information message with type code 6 that carries a destination plus a list of super-ID nodes,
 * each stored as one child of the body node. addSuperID appends a child. setSuperID clears the
 * body and then appends every element of the Vector. getSuperIDs walks the children back into new
 * XSTPSuperID wrappers, in enumeration order.
 */
package org.pelrenor.xstp.message.information;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;

public class InfoMultiAckMsg extends XSTPInformation
{

	public InfoMultiAckMsg()
	{
		super();
		setInformationType(6);
	}

	/**
	 * Every element of superIDs must be an XSTPSuperID, or the cast throws ClassCastException; a
	 * null Vector throws NullPointerException.
	 */
	public InfoMultiAckMsg(XSTPDestination dest, Vector superIDs)
	{
		this();
		setJMSDestination(dest);
		Enumeration iter = superIDs.elements();
		while (iter.hasMoreElements())
		{
			addSuperID((XSTPSuperID)iter.nextElement());
		}
	}

	public Vector getSuperIDs() 
	{
		XSTPBase tmp;
    BaseTreeMessage tmpBase;
    BaseTreeMessage body = getBodyNode();
		Vector superIDs = new Vector();
		// With no children the empty Vector is returned, never null.
		if (getBodyNode().hasChild())
    {
      boolean done = false;
			body.resetChildEnum();
      // walk the child nodes until the last one has been read
      while (!done)
      {
        tmpBase = body.getChild();
			  tmp = new XSTPSuperID();
				tmp.setBaseMessage(tmpBase);
        superIDs.addElement(tmp);
        // The walk ends once the node just read is the same object as getLastChild, after
        // resetChildEnum has restarted the child enumeration.
        if ((body.getLastChild() == tmpBase))
          done = true;
      }
		}
		return superIDs;
	}

	public void setSuperID(Vector superIDs)
	{
		// Clearing first makes this a replacement of the whole list, not an append.
		clearBody();
		Enumeration iter = superIDs.elements();
		while (iter.hasMoreElements())
		{
			addSuperID((XSTPSuperID)iter.nextElement());
		}
	}

	public void addSuperID(XSTPSuperID superID)
	{
		getBodyNode().addChild((BaseTreeMessage)superID.getBaseMessage());
	}
}
