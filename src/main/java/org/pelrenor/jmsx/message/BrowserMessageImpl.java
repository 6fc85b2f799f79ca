/*
 * Wraps a DataBrowserMsg payload as a JMS message whose only field is a long key, stored as the
 * payload's message ID. Each constructor starts from a fresh payload typed as a browser message.
 * The XSTPData form then swaps in received data as the base. onSend restores the browser type, if
 * it was reset to -1, before the superclass send handling runs.
 */
package org.pelrenor.jmsx.message;

import javax.jms.JMSException;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jmsx.BrowserMessage;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.data.DataBrowserMsg;

/**
 *  Browser Message JMSX Extension
 */
public class BrowserMessageImpl extends MessageImpl
    implements BrowserMessage
{
	/*
	 * Constructor - Default
	 */
	public BrowserMessageImpl(Session session) throws JMSException 
	{
		super(session);
		_message = new DataBrowserMsg();
		_message.setDataType(XSTPData.IDX_DID_BROWSER);
	}
	public BrowserMessageImpl(Session session, long key) throws JMSException 
	{
		this(session);
		setKey(key);
	}
    public BrowserMessageImpl(Session session, XSTPData data) throws JMSException 
    {
        this(session);
        ((XSTPMessage)_message).setBaseMessage(data);
    }
	/*
	 * BrowserMessage Implementation
	 */	
	public long getKey() throws JMSException 
	{
	    // Reads back the value setKey stored as the payload's message ID.
	    return ((DataBrowserMsg)_message).getMessageID();
	}
	public void setKey(long key) throws JMSException 
	{
	    ((DataBrowserMsg)_message).setMessageID(key);
	}
    public void onSend() throws JMSException 
    {
        // Set message type if it is still unset (-1)
        if (_message.getDataType() == -1) {
            _message.setDataType(XSTPData.IDX_DID_BROWSER);
        }
        super.onSend();        
    }
}
