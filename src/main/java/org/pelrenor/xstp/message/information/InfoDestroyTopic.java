/*
 * Information message with the IDX_IID_DESTROY_TOPIC type whose body is one destination node. Both
 * setDestination and a successful setBaseMessage refresh the _dest cache from the body's child.
 * getDestination turns that cache into a new XSTPDestination, or returns null if nothing is
 * cached.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoDestroyTopic extends XSTPInformation
{
	private BaseTreeMessage _dest;

	public InfoDestroyTopic()
	{
		super();
		_dest = null;
		setInformationType(IDX_IID_DESTROY_TOPIC);
	}
	
	public InfoDestroyTopic(XSTPDestination dest)
	{
		this();
		setDestination(dest);
	}
	
	public XSTPDestination getDestination()
	{
		if (_dest != null) 
		{
			XSTPDestination result = new XSTPDestination();
			result.setBaseMessage(_dest);
			return result;
		}
		return null;
  }

  public void setDestination(XSTPDestination dest)
  {
		setBody((BaseTreeMessage)dest.getBaseMessage());
		_dest = getBodyNode().getChild();
  }

	public boolean setBaseMessage(BaseMessage baseMsg) 
	{
		if (super.setBaseMessage(baseMsg)) 
		{
			_dest = getBodyNode().getChild();
			return true;
		}
		else
		{
			// After a refused message getDestination returns null instead of a stale destination.
			_dest = null;
			return false;
		}
	}	
}
