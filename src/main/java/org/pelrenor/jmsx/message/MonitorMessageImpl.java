/*
 * Presents a DataMonitorMsg payload as a JMS message that names a client and an action. The
 * client/action constructor stores both in that order, so a client that is not a ClientImpl fails
 * before the action is checked. Setters convert payload errors into JMSException. getClient wraps
 * the stored XSTP client in a new ClientImpl on each call. onSend restores the monitor data type
 * if it was reset to -1, then hands over to the superclass.
 */
package org.pelrenor.jmsx.message;

import javax.jms.JMSException;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jmsx.Client;
import org.pelrenor.jmsx.MonitorMessage;
import org.pelrenor.jmsx.base.ClientImpl;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.data.DataMonitorMsg;

/**
 *  Monitor Message JMSX Extension
 */
public class MonitorMessageImpl extends MessageImpl
    implements MonitorMessage
{
	/*
	 * Constructor - Default
	 */
	public MonitorMessageImpl(Session session) throws JMSException 
	{
		super(session);
		_message = new DataMonitorMsg();
		_message.setDataType(XSTPData.IDX_DID_MONITOR);
	}
	public MonitorMessageImpl(Session session, Client client, int action) throws JMSException 
	{
		this(session);
		setClient(client);
		setAction(action);
	}
    public MonitorMessageImpl(Session session, XSTPData data) throws JMSException 
    {
        this(session);
        ((XSTPMessage)_message).setBaseMessage(data);
    }
	/*
	 * MonitorMessage Implementation
	 */	
	public Client getClient() throws JMSException 
	{
	    return new ClientImpl(((DataMonitorMsg)_message).getClient());
	}
    public int getAction() throws JMSException 
    {
        return ((DataMonitorMsg)_message).getAction();
    }

    /*
     * MonitorMessage Implementation
     */	
    public void setClient(Client client) throws JMSException 
    {
        // The XSTP client is reachable only through ClientImpl, so other Client implementations
        // are refused. A null client also lands in the else branch.
        if (client instanceof ClientImpl) {
            XSTPClient xstpClient = 
                ((ClientImpl)client).getXSTPClient();
            
            // Set the client
            ((DataMonitorMsg)_message).setClient(xstpClient);

        } else {
            throw new JMSException("Invalid client instance");
        }        
    }
    public void setAction(int action) throws JMSException 
    {
        // The JMSException replaces the payload's IllegalArgumentException and does not link it as
        // the cause.
        try {
            // Set the action
            ((DataMonitorMsg)_message).setAction(action);
        } catch (IllegalArgumentException e) {
            throw new JMSException("Illegal action value");
        }
    }

    public void onSend() throws JMSException 
    {
        // Set message type if it is still unset (-1)
        if (_message.getDataType() == -1) {
            _message.setDataType(XSTPData.IDX_DID_MONITOR);
        }
        super.onSend();        
    }
}
