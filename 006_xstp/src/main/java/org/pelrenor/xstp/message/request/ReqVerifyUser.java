/*
 * Request of type 5 that carries a user name and password as attributes of a "user" node in the
 * body, which _user tracks. setBaseMessage re-points _user at a parsed message's node, so the
 * getters return that message's credentials.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Attempts to verify the user.
 * 
 */

public class ReqVerifyUser
    extends XSTPRequest
{
    private BaseTreeMessage _user = null;

    public ReqVerifyUser()
    {
        super();
        setRequestType(5);
        _user = new BaseTreeMessage("user", null, false);
        setBody(_user);
    }

    public ReqVerifyUser(String userID, String password)
    {
        this();
        setInformation(userID, password);
    }

    public void setInformation(String userID, String password)
    {
        // Each setter clears its attribute first, and a null argument leaves that attribute
        // absent.
        setUsername(userID);
        setPassword(password);
    }

    public void setUsername(String userID)
    {
        _user.removeAtt("username");
        if (userID != null)
        {
            _user.addAtt("username", userID);
        }
    }

    public void setPassword(String password)
    {
        _user.removeAtt("password");
        if (password != null)
        {
            _user.addAtt("password", password);
        }
    }

    public String getUsername()
    {
        // Reads from whichever node _user points at, either the one this object built or the one
        // taken from a parsed message.
        return _user.getAtt("username");
    }

    public String getPassword()
    {
        return _user.getAtt("password");
    }

    public boolean setBaseMessage(BaseMessage msg)
    {
        boolean retVal = super.setBaseMessage(msg);
        if (!retVal)
        {
            _user = null;
        }
        else
        {
            // When the parsed body has no child, a new empty "user" node is attached so later
            // setters still have a target.
            _user = (BaseTreeMessage)getBodyNode().getChild();
            if (_user == null)
            {
                _user = new BaseTreeMessage("user", null, false);
                setBody(_user);
            }
        }
        return retVal;
    }
}
