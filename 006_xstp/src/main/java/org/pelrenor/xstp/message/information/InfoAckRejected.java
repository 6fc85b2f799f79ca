/*
 * Builds and reads an information message with type code 11 whose body is one super-ID node. The
 * body's child is cached in _superID by both setSuperID and a successful setBaseMessage.
 * getSuperID hands out a fresh XSTPSuperID wrapper around that cache, or null if it is empty.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;

public class InfoAckRejected extends XSTPInformation
{
	private BaseTreeMessage _superID;

	public InfoAckRejected()
	{
		super();
		_superID = null;
		setInformationType(11);
	}
	
	public InfoAckRejected(XSTPSuperID superID)
	{
		this();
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
		// superID must be non-null and wrap a BaseTreeMessage, or this line throws.
		setBody((BaseTreeMessage)superID.getBaseMessage());
		_superID = getBodyNode().getChild();
  }

	public boolean setBaseMessage(BaseMessage baseMsg) 
  {
		if (super.setBaseMessage(baseMsg)) 
    {
			_superID = getBodyNode().getChild();
			return true;
		}
    else
    {
  		// Clearing on failure keeps getSuperID from returning a node from an earlier message.
  		_superID = null;
			return false;
		}
  }
}
