/*
 * Consumer-like contract: messages arrive either through a registered MessageListener or through
 * blocking, timed or non-blocking receive calls, until close releases what backs the monitor.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public interface Monitor {

    public void setMessageListener(MessageListener listener) throws JMSException;

    public Message receiveNoWait() throws JMSException;

    public Message receive(long timeout) throws JMSException;

    public Message receive() throws JMSException;

    public MessageListener getMessageListener() throws JMSException;

    /**
     * get rid of the Session & Consumer objects
     *
     * @throws JMSException
     */
    public void close() throws JMSException;
}
