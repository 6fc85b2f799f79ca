/*
 * Registration message: the action name sits in the provider-specific properties, and each
 * registered client's tree is a child of the body, read back as XSTPClient objects by getRegInfo.
 */
package org.pelrenor.xstp.message;

import java.util.ArrayList;
import java.util.Collection;

import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRegistrationSchema;

public class XSTPRegistration extends XSTPMessage implements XSTPRegistrationSchema
{

  public XSTPRegistration()
  {
    super(IDX_TYPE_REG, "none");
    // Overrides the priority of 4 set by the XSTPMessage constructor.
    setJMSPriority(DEFAULT_REG_PRIORITY);
  }
  
  public void setRegAction(int action)
  {
    String v = null;
    try
    {
      // An out-of-range action index becomes IllegalArgumentException; only the name is stored.
      v = VAL_REGACTION[action];
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Invalid Registration Action");
    }
    // registration are stored in the provider-specific properties area
    XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3RegAction", v);
    // data is stored as a string
    XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3RegAction"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_REGACTION]);
  }
  
  public void addRegInfo(XSTPClient info)
  {
    if (info != null)
    {
      // A null client is ignored; each call adds one more body child and replaces nothing.
      _body.addChild((BaseTreeMessage)info.getBaseMessage());
    }
  }
  
  public String getRegActionName()
  {
    return XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3RegAction");
  }
  
  public int getRegAction()
  {
    String name = getRegActionName();
    if (name != null)
    {
      for (int i = 0; i < VAL_REGACTION.length; i++)
      {
        if (name.equals(VAL_REGACTION[i]))
        {
          return i;
        }
      }
      return VAL_NOVALUE;
    }
    return VAL_NOVALUE;
  }
  
  public Collection getRegInfo()
  {
    Collection col = null;
    BaseTreeMessage child = null;
    
    col = new ArrayList();
    _body.resetChildEnum();
    // A null from getChild ends the loop at once, which covers an empty body; otherwise the walk
    // stops after the child that is the last one, wrapping each child in a new XSTPClient.
    do
    {
      child = _body.getChild();
      if (child == null)
      {
        break;
      }
      XSTPBase reg = new XSTPClient();
      reg.setBaseMessage(child);
      col.add(reg);
    } while (child != _body.getLastChild());

    return col;
  }
  
  public Object clone()
  {
    XSTPMessage msg = new XSTPRegistration();
    
    if (_message != null)
    {
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    }
    
    return msg;
  }
}
