/*
 * JMS message reporting a registration change for a Client, where the action is ADD_REGISTRATION
 * (0) or DELETE_REGISTRATION (1); each field has a getter and a setter.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MonitorMessage extends Message {
    // Add Registration
    public static final int ADD_REGISTRATION = 0;
    // Delete Registration
    public static final int DELETE_REGISTRATION = 1;
    public Client getClient() throws JMSException;
    public int getAction() throws JMSException;
    
    public void setClient(Client client) throws JMSException;
    public void setAction(int action) throws JMSException;
}
