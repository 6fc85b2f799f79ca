/*
 * Backs each Monitor with its own session and one consumer on a caller-supplied ConnectionImpl.
 * The constructor builds a session in NO_ACKNOWLEDGE mode, registers it with the connection to get
 * an ID, and starts it on its own thread. It then creates a consumer with the subclass's subtype
 * and registers it with the session. Every receive and listener call is passed straight to that
 * consumer, and close releases both.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.jms.base.MessageConsumerImpl;
import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.jmsx.Monitor;
import org.pelrenor.util.Open3Error;

public class MonitorImpl implements Monitor {

    private Open3Error _err = new Open3Error("MonitorImpl");

    private Session _session = null;
    private MessageConsumer _consumer = null;

    /**
     * The connection must be a ConnectionImpl, or the casts throw ClassCastException; the session
     * ID is set before the thread starts, so a thread name such as Monitor Session [7] carries it.
     */
    public MonitorImpl(Destination destination, Connection connection, int subType) throws JMSException {
        ((ConnectionImpl) connection).useConnection();

        _session = new SessionImpl((ConnectionImpl) connection, false, SessionImpl.NO_ACKNOWLEDGE);
        int sessionID = ((ConnectionImpl) connection).registerSession((SessionImpl) _session);
        ((SessionImpl) _session).setSessionID(sessionID);
        new Thread((Runnable) _session, "Monitor Session [" + ((SessionImpl) _session).getSessionID() + "]").start();

        _consumer = new MessageConsumerImpl((SessionImpl) _session, null, null, subType);
        int consumerID = ((SessionImpl) _session).registerConsumer((MessageConsumerImpl) _consumer);
        ((MessageConsumerImpl) _consumer).setConsumerID(consumerID);
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        _consumer.setMessageListener(listener);
    }

    public Message receiveNoWait() throws JMSException {
        return _consumer.receiveNoWait();
    }

    public Message receive(long timeout) throws JMSException {
        return _consumer.receive(timeout);
    }

    public Message receive() throws JMSException {
        return _consumer.receive();
    }

    public MessageListener getMessageListener() throws JMSException {
        return _consumer.getMessageListener();
    }

    /**
     * get rid of the Session & Consumer objects
     *
     * @throws JMSException
     */
    public void close() throws JMSException {
        // Closing the session clears the consumer reference as well, so the second block closes
        // the consumer directly only when no session is held; a repeated close does nothing.
        if (_session != null) {
            _session.close();
            _session = null;
            _consumer = null;
        }

        if (_consumer != null) {
            _consumer.close();
            _consumer = null;
        }
    }

    public void finalize() throws Throwable {
        try {
            // Any exception from close is dropped so that super.finalize still runs.
            close();
        } catch (Exception e) {
            // if this throws an exception, we already blew it
        }

        super.finalize();
    }
}
