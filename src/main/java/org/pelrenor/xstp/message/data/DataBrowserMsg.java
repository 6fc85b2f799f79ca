/*
 * Carries one message ID as browser data in a "messageID" body element, with a cached reference to
 * that element refreshed whenever the body is rewritten or a base message is attached.
 */
package org.pelrenor.xstp.message.data;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPData;

public class DataBrowserMsg extends XSTPData
{
  BaseTreeMessage _messageID = null;

  public DataBrowserMsg()
  {
    super();

    setDataType(IDX_DID_BROWSER);
  }

  public DataBrowserMsg(long messageID)
  {
    this();
    setMessageID(messageID);
  }

  //
  // Getters
  //

  public long getMessageID()
  {
    if(_messageID != null)
    {
      String value = _messageID.getValue();

      if(value != null)
      {
        // Throws NumberFormatException on non-numeric text; -1 comes back only when no element or
        // no value is cached.
        return Long.valueOf(value).longValue();
      }
    }
    return -1;
  }

  //
  // Setters
  //

  public void setMessageID(long messageID)
  {
    setBody("<messageID>" + messageID + "</messageID>");
    // Caches the first child of the new body, the element just written; 42 gives
    // "<messageID>42</messageID>".
    _messageID = getBodyNode().getChild();
  }

  public boolean setBaseMessage(BaseMessage message)
  {
    boolean rc = super.setBaseMessage(message);

    if(rc)
    {
      // Pick out the elements
      _messageID = getBodyNode().getChild();
    }
    else
    {
      _messageID = null;
    }

    return rc;
  }
}
