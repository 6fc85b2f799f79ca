/*
 * Ping message: a typed XSTPMessage with compression none, no header JMS-standard section, and an
 * integer ping value kept as a root attribute.
 */
package org.pelrenor.xstp.message;

public class XSTPPing extends XSTPMessage
{
  public static final String TAG_PING_VALUE = "ping-value";
  
  public XSTPPing()
  {
    super(IDX_TYPE_PING, "none");
    // do not need header JMS Standard information for this one.
    XSTPBase.insertReplaceOrDeleteChildNode(_headerJMSStandard, (BaseTreeMessage)null);
  }
  
  public void setPingValue(int value)
  {
    XSTPBase.insertOrReplaceAtt(_message, TAG_PING_VALUE, new Integer(value).toString());
  }
  
  public int getPingValue()
  {
    // Returns 0 when the attribute is missing or not a number, so an unset value reads the same as
    // 0.
    String value = XSTPBase.getAttValue(_message, TAG_PING_VALUE);
    if (value != null)
    {
      try
      {
        return Integer.valueOf(value).intValue();
      }
      catch (Exception e) {}
    }
    return 0;
  }
  
  public Object clone()
  {
    XSTPMessage msg = new XSTPPing();
    
    if (_message != null)
    {
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    }
    
    return msg;
  }
}
