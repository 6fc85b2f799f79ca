package org.pelrenor.jms.base;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.pelrenor.jms.message.BytesMessageImpl;
import org.pelrenor.jms.message.MapMessageImpl;
import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.message.ObjectMessageImpl;
import org.pelrenor.jms.message.StreamMessageImpl;
import org.pelrenor.jms.message.TextMessageImpl;

/**
 * provides abstraction methods for message creation
 *
 * This class defines several methods to create JMS messages for the current
 * session.  They throw an IllegalStateException when the session is closed.
 *
 **/
public abstract class SessionMessageFactory implements Session
{

    // abstract methods that can throw an exception when session is closed
    public abstract boolean isClosed();
    public abstract void setMessageListener (MessageListener listener)
        throws JMSException;
    public abstract void run();
    public abstract void rollback() throws JMSException;
    public abstract void recover() throws JMSException;
    public abstract boolean getTransacted() throws JMSException;
    public abstract MessageListener getMessageListener() throws JMSException;
    public abstract void commit() throws JMSException;
    public abstract void close() throws JMSException;

    /**
     * creates a text message
     * @return full text message
     * @throws JMSException
     */
    public final TextMessage createTextMessage()
            throws JMSException
    {
        // Each factory method checks the closed state before building the message, so a closed
        // session never hands out a new message. The check and the construction are not done under
        // one lock, so a close that runs at the same moment as this call can still let one message
        // through.
        exceptionIfClosed();
        return new TextMessageImpl(this);
    }

    /**
     * creates a text message with given text
     * @param text content of the message
     * @return full text message
     * @throws JMSException
     */
    public final TextMessage createTextMessage(final String text)
            throws JMSException
    {
        exceptionIfClosed();
        return new TextMessageImpl(this, text);
    }

    /**
     * creates a stream message
     * @return full stream message
     * @throws JMSException
     */
    public final StreamMessage createStreamMessage()
            throws JMSException
    {
        exceptionIfClosed();
        return new StreamMessageImpl(this);
    }

    /**
     * creates a object message
     * @return full object message
     * @throws JMSException
     */
    public final ObjectMessage createObjectMessage()
            throws JMSException
    {
        exceptionIfClosed();
        return new ObjectMessageImpl(this);
    }

    /**
     * creates a object message with given object data
     * @param object data to be sent
     * @return full object message
     * @throws JMSException
     */
    public final ObjectMessage createObjectMessage (
            final Serializable object)
            throws JMSException
    {
        exceptionIfClosed();
        return new ObjectMessageImpl(this, object);
    }

    /**
     * creates a  message
     * @return full message
     * @throws JMSException
     */
    public final Message createMessage()
            throws JMSException
    {
        exceptionIfClosed();
        return new MessageImpl(this);
    }

    /**
     * creates a map message
     * @return full map message
     * @throws JMSException
     */
    public final MapMessage createMapMessage()
            throws JMSException
    {
        exceptionIfClosed();
        return new MapMessageImpl(this);
    }

    /**
     * creates a bytes message
     * @return full bytes message
     * @throws JMSException
     */
    public final BytesMessage createBytesMessage()
            throws JMSException
    {
        exceptionIfClosed();
        return new BytesMessageImpl(this);
    }

    /**
     * throws exception if this session is closed
     * @throws javax.jms.IllegalStateException if session has closed
     */
    protected final void exceptionIfClosed()
            throws javax.jms.IllegalStateException
    {
        // The closed test is left to the subclass through isClosed(). The exception thrown is the
        // javax.jms IllegalStateException, which is a JMSException, so callers that catch
        // JMSException also catch this one.
        if (isClosed())
            throw new javax.jms.IllegalStateException(
                              "Session is closed - invalid operation");
    }
    
}
