/*
 * Information message with type code 4 reporting a refused registration. Its body holds a "client"
 * child and a "reason" child whose value is an integer code. The setters insert or replace those
 * children and then cache them by name. setBaseMessage re-caches both from a received message, and
 * the getters read only these caches.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRegRejected extends XSTPInformation
{
	private BaseTreeMessage _regInfo;
	private BaseTreeMessage _reason;

	/**
	 * Reason codes that setReason writes as decimal text, e.g. TOO_MANY_CLIENTS is stored as "5".
	 */
	public static final int INVALID_DEST = 0;
  public static final int INVALID_CLIENT = 1;
  public static final int INVALID_SELECTOR = 2;
  public static final int CLIENT_EXISTS = 3;
  public static final int CLIENT_DOESNT_EXISTS = 4;
  public static final int TOO_MANY_CLIENTS = 5;
  public static final int INCORRECT_SELECTOR = 6;
  public static final int FEATURE_DISABLED = 7;

	public InfoRegRejected()
	{
		super();
    _regInfo = null;
    _reason = null;
		setInformationType(4);
	}
	
	public InfoRegRejected(XSTPClient regInfo, int reason)
	{
		this();
		setRegistration(regInfo);
		setReason(reason);
	}

	public void setRegistration(XSTPClient regInfo)
	{
    // Inserting or replacing, rather than appending, keeps a second call from adding another
    // client node.
    XSTPBase.insertOrReplaceChildNode(_body, (BaseTreeMessage)regInfo.getBaseMessage());
		_regInfo = _body.getChild("client");
	}

	public void setReason(int reason)
	{
    XSTPBase.insertOrReplaceChild(_body, "reason",new Integer(reason).toString());
		_reason = _body.getChild("reason");
	}
	
	public XSTPClient getRegistration()
	{
    XSTPClient regInfo = null;
		if (_regInfo != null)
    {
      regInfo = new XSTPClient();
      regInfo.setBaseMessage(_regInfo);
    }
    return regInfo;
	}

	public int getReason() 
	{
		String tmp = null;
    if (_reason != null)
    {  
      tmp = _reason.getValue();
  		if (tmp != null)
  			return Integer.valueOf(tmp).intValue();
    }
		return -1;
	}

	public boolean setBaseMessage(BaseMessage baseMsg) 
  {
		if (super.setBaseMessage(baseMsg)) 
    {
			_reason = getBodyNode().getChild("reason");
      _regInfo = getBodyNode().getChild("client");
			return true;
		}
    else
    {
			// Both caches are dropped on failure, so getRegistration returns null and getReason
			// returns -1.
			_reason = null;
      _regInfo = null;
			return false;
		}
  }
}
