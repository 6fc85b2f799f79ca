/*
 * Information message typed IDX_IID_DESTROY_DURABLE whose body is a single "durable-info" node
 * with clientID and name attributes. The constructor creates and installs the node before any
 * setter runs. setBaseMessage caches the received body's child and installs a fresh empty node
 * when the body has none.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoDestroyDurable extends XSTPInformation
{
	private BaseTreeMessage _durableInfo;

	public InfoDestroyDurable()
	{
		super();
		_durableInfo = null;
		setInformationType(IDX_IID_DESTROY_DURABLE);
		_durableInfo = new BaseTreeMessage("durable-info",null,false);
		setBody(_durableInfo);
	}
	
	public InfoDestroyDurable(String clientID, String durableName)
	{
		this();
		setClientID(clientID);
		setDurableName(durableName);
	}

	public void setClientID(String clientID)
	{
		// Removing the attribute before adding it means each call replaces the previous value.
		_durableInfo.removeAtt("clientID");
		_durableInfo.addAtt("clientID",clientID);
  	}

	public void setDurableName(String name)
	{
		_durableInfo.removeAtt("name");
		_durableInfo.addAtt("name",name);
  	}

	public String getClientID()
	{
		if (_durableInfo != null)
			return _durableInfo.getAtt("clientID");
		else return null;
  }

	public String getDurableName()
	{
		if (_durableInfo != null)
			return _durableInfo.getAtt("name");
		else return null;
  }
	
	public boolean setBaseMessage(BaseMessage baseMsg) 
	{
		if (super.setBaseMessage(baseMsg)) 
		{
			_durableInfo = getBodyNode().getChild();
			if (_durableInfo == null)
			{
				// Even an empty received body leaves a node, so the setters work afterwards.
				_durableInfo = new BaseTreeMessage("durable-info",null,false);
				setBody(_durableInfo);
			}
			return true;
		}
		else
		{
			// Once this is null both getters return null, and either setter throws
			// NullPointerException until a later setBaseMessage succeeds.
			_durableInfo = null;
			return false;
		}
	}
}
