/*
 * Presents a DirMonitorMsg payload as a JMS message carrying a destination, an action and a count.
 * Setters cast the inherited _message to DirMonitorMsg and turn payload rejections into
 * JMSException, so callers deal only with the JMS exception type. Getters read straight from the
 * payload, except getDestination, which wraps the stored XSTP destination. onSend puts back the
 * directory-monitor type if it was cleared to -1, then delegates to the superclass.
 */
package org.pelrenor.jmsx.message;

import javax.jms.JMSException;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jmsx.Destination;
import org.pelrenor.jmsx.DirMonitorMessage;
import org.pelrenor.jmsx.base.DestinationImpl;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.data.DirMonitorMsg;

/**
 *  Dir-Monitor Message JMSX Extension
 */
public class DirMonitorMessageImpl extends MessageImpl
    implements DirMonitorMessage
{
	/*
	 * Constructor - Default
	 */
	public DirMonitorMessageImpl(Session session) throws JMSException 
	{
		super(session);
		_message   = new DirMonitorMsg();
		_message.setDataType(XSTPData.IDX_DID_DIR_MON);
	}
	public DirMonitorMessageImpl(Session session, Destination destination, int action) throws JMSException 
	{
		this(session);
		// The destination is set before the action, so an unsupported destination fails before the
		// action value is ever checked.
		setDestination(destination);
		setAction(action);
	}
    public DirMonitorMessageImpl(Session session, XSTPData data) throws JMSException 
    {
        this(session);
        ((XSTPMessage)_message).setBaseMessage(data);
    }
	/*
	 * DirMonitorMessage Implementation
	 */	
	public Destination getDestination() throws JMSException 
	{
	    // Builds a new DestinationImpl wrapper around the payload's XSTP destination on every
	    // call.
	    return new DestinationImpl(((DirMonitorMsg)_message).getDestination());
	}
    public int getAction() throws JMSException 
    {
        return ((DirMonitorMsg)_message).getAction();
    }
    public int getCount() throws JMSException 
    {
        return ((DirMonitorMsg)_message).getCount();
    }

    /*
     * DirMonitorMessage Implementation
     */	
    public void setDestination(Destination destination) throws JMSException 
    {
        // Only DestinationImpl exposes the XSTP destination the payload needs, so any other
        // implementation is rejected. A null destination is rejected too, because instanceof is
        // false for null.
        if (destination instanceof DestinationImpl) {
            XSTPDestination xstpDestination = 
                ((DestinationImpl)destination).getXSTPDestination();
            
            // Set the destination
            ((DirMonitorMsg)_message).setDestination(xstpDestination);

        } else {
            throw new JMSException("Invalid destination instance");
        }        
    }
    public void setAction(int action) throws JMSException 
    {
        // The payload's IllegalArgumentException is rethrown as a JMSException carrying only this
        // text, without being linked as the cause.
        try {
            // Set the action
            ((DirMonitorMsg)_message).setAction(action);
            
        } catch (IllegalArgumentException e) {
            
            throw new JMSException("Illegal action value");
        }
    }
    public void setCount(int count) throws JMSException 
    {
        try {
            // Set the count
            ((DirMonitorMsg)_message).setCount(count);
            
        } catch (IllegalArgumentException e) {
            
            throw new JMSException("Illegal count value");
        }
    }

    public void onSend() throws JMSException 
    {
        // Set message type if it is still unset (-1)
        if (_message.getDataType() == -1) {
            _message.setDataType(XSTPData.IDX_DID_DIR_MON);
        }
        super.onSend();        
    }
}
