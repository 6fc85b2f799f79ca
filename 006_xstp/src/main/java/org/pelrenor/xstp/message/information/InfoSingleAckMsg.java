/*
 * Information message with type code 7 that pairs a destination with a single super-ID node as its
 * body. setSuperID stores the node and caches the body's child. getSuperID wraps that cache in a
 * new XSTPSuperID, or returns null when it is empty.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;

public class InfoSingleAckMsg extends XSTPInformation
{
  private BaseTreeMessage _superID;

	public InfoSingleAckMsg()
	{
		super();
		_superID = null;
		setInformationType(7);
	}
	
	public InfoSingleAckMsg(XSTPDestination destination, XSTPSuperID superID)
	{
		this();
		setJMSDestination(destination);
		setSuperID(superID);
	}
	
	public XSTPSuperID getSuperID()
	{
		if (_superID != null) {
			XSTPSuperID result = new XSTPSuperID();
			result.setBaseMessage(_superID);
			return result;
		}
		return null;
  }

  public void setSuperID(XSTPSuperID superID)
  {
		// superID must be non-null and wrap a BaseTreeMessage, or the call throws.
		setBody((BaseTreeMessage)superID.getBaseMessage());
		_superID = getBodyNode().getChild();
  }

	public boolean setBaseMessage(BaseMessage baseMsg) 
  {
		if (super.setBaseMessage(baseMsg)) 
    {
			// A received message is looked up by the child name "superID", and only when the body
			// has a child at all.
			if (getBodyNode().hasChild())
				_superID = getBodyNode().getChild("superID");
			return true;
		}
    else
    {
  		_superID = null;
			return false;
		}
  }
}
