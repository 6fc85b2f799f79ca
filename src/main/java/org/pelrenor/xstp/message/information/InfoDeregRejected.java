/*
 * Reports a rejected deregistration with two body children: the client's element, cached in
 * _regInfo, and a reason element with a numeric code, cached in _reason. Setters insert or replace
 * a child and then fetch it by name. setBaseMessage reloads both caches from a received message,
 * or clears them if the base class rejects it.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoDeregRejected extends XSTPInformation
{
    private BaseTreeMessage _regInfo = null;
    private BaseTreeMessage _reason = null;
    
    /**
     * Codes that setReason writes as decimal text; for example, SECURITY_VIOLATION becomes "2".
     */
    public static final int INVALID_DEST = 0;
    public static final int INVALID_CLIENT = 1;
    public static final int SECURITY_VIOLATION = 2;
    
    public InfoDeregRejected()
    {
        setInformationType(IDX_IID_DEREG_REJECTED);
    }
    
    public InfoDeregRejected(XSTPClient client, int reason)
    {
        this();
        setRegistration(client);
        setReason(reason);
    }
    
    public void setRegistration(XSTPClient client)
    {
        insertOrReplaceChildNode(_body, (BaseTreeMessage)client.getBaseMessage());
        // Found again by the name "client", so the client's element must use that name for
        // getRegistration to return it.
        _regInfo = _body.getChild("client");
    }
    
    public void setReason(int reason)
    {
        insertOrReplaceChild(_body, "reason", new Integer(reason).toString());
        _reason = _body.getChild("reason");
    }
    
    public XSTPClient getRegistration()
    {
        XSTPClient client = null;
        if (_regInfo != null)
        {
            client = new XSTPClient();
            client.setBaseMessage(_regInfo);
        }
        return client;
    }
    
    public int getReason()
    {
        int ret = -1;
        if (_reason != null)
        {
            String reason = _reason.getValue();
            if (reason != null)
            {
                // A missing reason node or value gives -1; text that is not a number throws
                // NumberFormatException.
                ret = Integer.valueOf(reason).intValue();
            }
        }
        return ret;
    }
    
    public boolean setBaseMessage(BaseMessage message)
    {
        if (super.setBaseMessage(message))
        {
            _reason = getBodyNode().getChild("reason");
            _regInfo = getBodyNode().getChild("client");
            return true;
        }
        else
        {
            _reason = null;
            _regInfo = null;
            return false;
        }
    }
}
