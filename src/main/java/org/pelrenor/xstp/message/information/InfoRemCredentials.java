/*
 * Carries a user name as the username attribute of a single user node that forms the body. _user
 * caches that node, and setBaseMessage re-points it at an adopted message's body.
 */
package org.pelrenor.xstp.message.information;

import java.io.IOException;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemCredentials extends XSTPInformation
{
	private BaseTreeMessage _user = null;

	public InfoRemCredentials()
	{
		super();
		setInformationType( IDX_IID_REM_CREDENTIALS );	

		_user = new BaseTreeMessage("user", null, false );
		setBody(_user);

	}

	public InfoRemCredentials(String inUser)
	throws IOException
	{
		this();
		setUsername(inUser);
	}

	public  void setUsername(String inUser)
	{

		// Removing first makes this a replace, and a null name leaves the attribute absent.
		_user.removeAtt("username");

		if(inUser != null)
		{
			_user.addAtt("username", inUser);
		}
	}

	public String getUsername()
	{
		return _user.getAtt("username");
	}

	public boolean setBaseMessage(BaseMessage inBase)
	{
		if(super.setBaseMessage(inBase))
		{
			_user = getBodyNode().getChild();
			if(_user != null)
			{
				return true;
			}
			else
			{
				// A body with no child gets a fresh empty user node, so the method still returns
				// true.
				_user = new BaseTreeMessage("user", null, false );
				setBody(_user);

				return true;
			}
		}
		_user = null;
		return false;
	}
}
