/*
 * Monitor data that holds a destination fragment, a registration action and a count in the message
 * body. The destination node is cached when it is set or when a base message is attached, and
 * getDestination wraps it in a new XSTPDestination. Action and count are the JMS_Open3RegAction
 * and JMS_Open3RegCount children, each tagged with a type attribute from VAL_PROPERTY_TYPE. The
 * action is stored as its VAL_REGACTION name and read back as its index.
 */
package org.pelrenor.xstp.message.data;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRegistrationSchema;

public class DirMonitorMsg extends XSTPData
{
  private BaseTreeMessage _dest = null;

  public DirMonitorMsg()
  {
    super();

    setDataType(IDX_DID_DIR_MON);
  }

  public DirMonitorMsg(XSTPDestination dest, int action)
  {
    this();
    setDestination(dest);
    setAction(action);
    // Writes an explicit count of 0, the same value getCount reports when the child is absent.
    setCount(0);
  }

  public DirMonitorMsg(XSTPDestination dest, int action, int count)
  {
    this();
    setDestination(dest);
    setAction(action);
    setCount(count);
  }

  //
  // Setters
  //

  public void setDestination(XSTPDestination dest)
  {
    XSTPBase.insertOrReplaceChildNode(_body, dest);
    // Cached by the destination's own element name, while setBaseMessage looks the node up as
    // "destination" instead.
    _dest = getBodyNode().getChild(((BaseTreeMessage)dest.getBaseMessage()).getName());
  }

  public void setAction(int action)
  {
    String actionValue = null;
    try
    {
      // An index outside VAL_REGACTION becomes IllegalArgumentException before the body is
      // modified.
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

  public void setCount(int count)
  {
    // Stored as decimal text, so 5 becomes "5"; the child is written first because the next step
    // looks it up to attach its type attribute.
    XSTPBase.insertOrReplaceChild(_body,
                         "JMS_Open3RegCount",
                         Integer.toString(count));

   XSTPBase.insertOrReplaceAtt(_body.getChild("JMS_Open3RegCount"),
                      "type",
                      XSTPMessageSchema.VAL_PROPERTY_TYPE[XSTPRegistrationSchema.TYPE_REGCOUNT]);
  }

  //
  // Getters
  //

  public XSTPDestination getDestination()
  {
    if(_dest != null)
    {
      XSTPDestination dest = new XSTPDestination();
      dest.setBaseMessage(_dest);
      return dest;
    }
    return null;
  }

  public String getActionName()
  {
    return XSTPBase.getChildValue(_body, "JMS_Open3RegAction");
  }

  public int getCount()
  {
    String count = XSTPBase.getChildValue(_body, "JMS_Open3RegCount");

    if(count == null)
    {
      return 0;
    }
    else
    {
      // A missing child counts as 0; text that is not a decimal integer throws
      // NumberFormatException.
      return (new Integer(count)).intValue();
    }
  }

  public int getAction()
  {
    String actionName = getActionName();

    if (actionName != null)
    {
      // Reverse lookup of setAction: the first exact match gives the index, and an unknown or
      // missing name gives VAL_NOVALUE.
      for(int i = 0 ; i < XSTPRegistrationSchema.VAL_REGACTION.length ; i++)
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
      // Pick out the Destination
      _dest = getBodyNode().getChild("destination");
    }
    else
    {
      // Clearing the cache on failure keeps getDestination from returning a node of the previous
      // body.
      _dest = null;
    }

    return rc;
  }
}
