package org.pelrenor.jms.queue;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ClientConfig;

/**
 * QueueConnectionImpl class
 *
 */
public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection
{
	public QueueConnectionImpl(String id, String password, String location, ClientConfig config)
		throws JMSException
	{
		super(id, password, location, config);
	}

    /**
     * Construct <CODE>QueueSession</CODE> instance
     *
     * @param transacted - true for transacted session
     * @param ackMode - one of the standard JMS ack modes
     *
     * @return reference to <CODE>QueueSession</CODE>
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
    public QueueSession createQueueSession(boolean transacted, int ackMode)
        throws JMSException
    {
		Open3Error.logMessage(5, 4, "QueueConnectionImpl", "createQueueSession()",
							  "transacted = " + transacted + ", ackMode = " + ackMode);
        // Each session runs on its own thread, named after the ID it got when registered. The ID
        // must therefore be set before the thread starts.
        useConnection();
        QueueSessionImpl session = new QueueSessionImpl(this, transacted, ackMode);
        session.setSessionID( registerSession(session) );
		Thread t = new Thread((Runnable) session, "queueSession [" + session.getSessionID() + "]");
		t.start();
        return session;
    }

    /**
     * Construct <CODE>ConnectionConsumer</CODE> instance attached to specified
     * queue and providing messages using specified session pool
     *
     * @param queue - queue to be used by connection consumer
     * @param selector - the message selection criteria or null
     * @param pool - the session pool used by connection consumer to process messages
     * @param size - the maximum number of message outstanding
     *
     * @return reference to <CODE>ConnectionConsumer</CODE>
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool pool, int size)
        throws JMSException
    {
		Open3Error.logMessage(3, 4, "QueueConnectionImpl", "createConnectionConsumer()",
							  "connection consumer not yet implemented");
        // Marks the connection as used before refusing the request. Every call throws
        // IllegalStateException.
        useConnection();
		throw new javax.jms.IllegalStateException("Connection consumer not yet implemented.");
    }
}
