/*
 * Monitor data that pairs a client fragment with a registration action in the message body. The
 * client node is cached after insertion or after a base message is attached, and getClient wraps
 * the cached node in a new XSTPClient. The action is kept as a JMS_Open3RegAction child whose text
 * is a name from VAL_REGACTION, and getAction converts it back to its index.
 */
package org.pelrenor.xstp.message.data;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRegistrationSchema;

public class DataMonitorMsg extends XSTPData
{
  private BaseTreeMessage _client = null;

  public DataMonitorMsg()
  {
    super();

    setDataType(IDX_DID_MONITOR);
  }

  public DataMonitorMsg(XSTPClient client, int action)
  {
    this();
    setClient(client);
    setAction(action);
  }

  //
  // Setters
  //

  public void setClient(XSTPClient client)
  {
    XSTPBase.insertOrReplaceChildNode(_body, client);
    // Caches the inserted child by the client's own element name, while setBaseMessage looks it up
    // as "client"; both find the same node only when the client element carries that name.
    _client = getBodyNode().getChild(((BaseTreeMessage)client.getBaseMessage()).getName());
  }

  public void setAction(int action)
  {
    String actionValue = null;
    try
    {
      // An index outside VAL_REGACTION becomes IllegalArgumentException before the body changes.
      actionValue = XSTPRegistrationSchema.VAL_REGACTION[action];
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid Registration Action");
    }

    XSTPBase.insertOrReplaceChild(_body,
                         "JMS_Open3RegAction",
                         actionValue);

    XSTPBase.insertOrReplaceAtt(_body.getChild("JMS_Open3RegAction"),
                       "type",
                       XSTPMessageSchema.VAL_PROPERTY_TYPE[XSTPRegistrationSchema.TYPE_REGACTION]);
  }

  //
  // Getters
  //

  public XSTPClient getClient()
  {
    if(_client != null)
    {
      XSTPClient client = new XSTPClient();
      client.setBaseMessage(_client);
      return client;
    }

    return null;
  }

  public String getActionName()
  {
    return XSTPBase.getChildValue(_body, "JMS_Open3RegAction");
  }

  public int getAction()
  {
    String actionName = getActionName();

    if(actionName != null)
    {
      // Returns the first index whose name matches exactly, so setAction(i) followed by
      // getAction() yields i for distinct entries; an unknown or missing name gives VAL_NOVALUE.
      for(int i = 0; i < XSTPRegistrationSchema.VAL_REGACTION.length; i++)
      {
        if(actionName.equals(XSTPRegistrationSchema.VAL_REGACTION[i]))
        {
          return i;
        }
      }
      return XSTPRegistrationSchema.VAL_NOVALUE;
    }
    else
    {
      return XSTPRegistrationSchema.VAL_NOVALUE;
    }
  }

  public boolean setBaseMessage(BaseMessage message)
  {
    boolean rc = super.setBaseMessage(message);

    if(rc)
    {
      // Pick out the elements
      _client = getBodyNode().getChild("client");
    }
    else
    {
      // A rejected base message drops the cached client, so getClient returns null instead of a
      // node from the earlier body.
      _client = null;
    }

    return rc;
  }
}
