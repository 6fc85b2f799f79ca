/*
 * JMS message reporting a change for a Destination, where the action is ADD_REGISTRATION (0) or
 * DELETE_REGISTRATION (1), carried with a count; each value has a getter and a matching setter.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;
import javax.jms.Message;

public interface DirMonitorMessage extends Message {
    // Add Registration
    public static final int ADD_REGISTRATION = 0;
    // Delete Registration
    public static final int DELETE_REGISTRATION = 1;
	public Destination getDestination() throws JMSException;
	public int getAction() throws JMSException;
	public int getCount() throws JMSException;

	public void setDestination(Destination destination) throws JMSException;
	public void setAction(int action) throws JMSException;
	public void setCount(int count) throws JMSException;
}
