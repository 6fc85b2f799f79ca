/*
 * Information message with type code 3 that lists client registrations, each one an XSTPClient
 * node added as a child of the body. Registrations can be added one at a time or from a Vector,
 * and clearRegistrations empties the body. getRegistrations walks the children back into new
 * XSTPClient wrappers.
 */
package org.pelrenor.xstp.message.information;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRegAccepted extends XSTPInformation
{
  public InfoRegAccepted()
  {
    super();
    setInformationType(3);
  }
  
  public InfoRegAccepted(XSTPClient client)
  {
    this();
    addRegistration(client);
  }

  public InfoRegAccepted(Vector clients)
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

  public void addMultipleRegistrations(Vector clients)
  {
    Enumeration iter = clients.elements();
    while (iter.hasMoreElements())
      addRegistration((XSTPClient)iter.nextElement());
  }
    
  public Vector getRegistrations()
  {
    XSTPBase tmp = null;
    BaseTreeMessage tmpBase = null;
    // clients stays null when the body has no children, so callers get null here rather than an
    // empty Vector.
    Vector clients = null;
    if (_body.hasChild())
    {
      clients = new Vector();
      boolean done = false;
      _body.resetChildEnum();
      while (!done)
      {
        tmpBase = _body.getChild();
        // A null child ends the walk early and returns the registrations collected so far.
        if (tmpBase == null)
          return clients;
        tmp = new XSTPClient();
        tmp.setBaseMessage(tmpBase);
        clients.addElement(tmp);
        // Otherwise the walk stops after the node that is identical to getLastChild.
        if (tmpBase == _body.getLastChild())
          done = true;
      }
    }
    return clients;
  }
}
