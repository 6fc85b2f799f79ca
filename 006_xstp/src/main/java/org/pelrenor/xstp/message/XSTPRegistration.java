package org.pelrenor.xstp.message;

import java.util.Vector;

import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRegistrationSchema;

/**
 * The XSTP registration message to send and receive.
 */
public class XSTPRegistration extends XSTPMessage implements XSTPRegistrationSchema {
  /**
   * Constructor
   */
  public XSTPRegistration() {
    // Message type 1 with compression "none".
    super(1, "none");
    setJMSPriority(4);
  }

  /**
   * Set the registration Action.
   */
  public void setRegAction(int registrationAction) {
    String value = null;
    try {
      // An out-of-range action becomes IllegalArgumentException, and no property is written.
      value = VAL_REGACTION[registrationAction];
    } catch (Exception exc) {
      throw new IllegalArgumentException("Invalid Registration Action");
    }
    XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific,
                                  "JMS_Open3RegAction",
                                  value);
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3RegAction"),
                                "type",
                                XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
  }

  /**
   * add a client to the registration information we are sending.
   */
  public void addRegInfo(XSTPClient newClient) {
    if (newClient != null) {
      // Each client's own tree is attached to the body rather than a copy, so later changes to
      // newClient show up in this message.
      _body.addChild((BaseTreeMessage)newClient.getBaseMessage());
    }
  }

  /**
   * get the current registration action name.
   */
  public String getRegActionName() {
    return XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3RegAction");
  }

  /**
   * get the current registration action enumeration value.
   */
  public int getRegAction() {
    String regAction = getRegActionName();
    if (regAction != null) {
      for (int index = 0; index < VAL_REGACTION.length; index++) {
        if (regAction.equals(VAL_REGACTION[index]))
          return index;
      }
    } else
      return -1;
    // A name that is not in VAL_REGACTION gives -1, the same as a missing action.
    return -1;
  }

  /**
   * get the registration information.  A list of the clients in the registration
   * we are receiving.
   */
  public Vector getRegInfo() {
    BaseTreeMessage temp2 = null;
    Vector retVal = new Vector();
    _body.resetChildEnum();
    do {
      // An empty body returns null at once, and an empty Vector is returned.
      temp2 = _body.getChild();
      if (temp2 == null)
        break;
      else {
        XSTPClient client = new XSTPClient();
        // Each XSTPClient wraps the live body child, so edits made through it change this message.
        client.setBaseMessage(temp2);
        retVal.addElement(client);
      }
    } while (temp2 != _body.getLastChild());
    return retVal;
  }

  /**
   * clone the object.
   */
  public Object clone() {
    XSTPMessage msg = new XSTPRegistration();
    if (_message != null)
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    return msg;
  }
}
