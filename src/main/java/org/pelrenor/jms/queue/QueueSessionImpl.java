package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.jms.base.ConnectionMessageHandler;
import org.pelrenor.jms.base.JNDITopicQueue;
import org.pelrenor.jms.base.MessageConsumerImpl;
import org.pelrenor.jms.base.MessageProducerImpl;
import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.util.Open3Error;

/**
 * <CODE>QueueSessionImpl</CODE> class
 *
 */
public class QueueSessionImpl extends SessionImpl implements QueueSession
{
	private Open3Error _err				= new Open3Error("QueueSessionImpl");
	
    /**
     * QueueSessionImpl constructor
     *
     * @param conn - parent/owner connection
     * @param transacted - true as transacted session, false as non-transacted
     * @param ackMode - acknowledgment mode
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueSessionImpl(ConnectionImpl conn, boolean transacted, int ackMode) throws JMSException {
		super(conn, transacted, ackMode);
	}

    /**
     * Create a browser on the specified queue
     *
     * @param queue - the queue being browsed
     *
     * @return QueueBrowser instance for queue
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		exceptionIfClosed();
		return createBrowser(queue,null);
	}
	
    /**
     * Create a browser on the specified queue using the selector criteria
     *
     * @param queue - the queue being browsed
     * @param selector - selection criteria for browser
     *
     * @return QueueBrowser instance for queue
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException {
		exceptionIfClosed();
		// A JNDI-bound destination is stamped as a queue (type 2) for this connection's instance
		// before use. The receiver, sender and monitor paths do the same.
		if (queue instanceof JNDITopicQueue) {
			((JNDITopicQueue) queue).setType(JNDITopicQueue.OPEN3_QUEUE);
			((JNDITopicQueue) queue).setInstanceNum( ((ConnectionMessageHandler) getConnection()).getInstanceNum() );
		}
		// Each browser opens its own session and registered consumer on this connection, rather
		// than using this session.
		return new QueueBrowserImpl((QueueConnectionImpl) getConnection(), queue, selector);
	}
	
    /**
     * Create a queue using the specified name
     *
     * @param queueName - queue name
     *
     * @return a reference to Queue
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public Queue createQueue(String queueName) throws JMSException {
		exceptionIfClosed();
		// The queue must already exist on the server. A name without a separator is rejected by
		// setQueueName before the check.
		QueueImpl queue = new QueueImpl(null, null, ((ConnectionMessageHandler) getConnection()).getInstanceNum());
		queue.setQueueName(queueName, getDestinationNameSeparator());
		if (!validateDestinationName(queue.getXSTPDestination())) {
			throw new JMSException("Invalid queue name - does not exist");
		}
		return (Queue) queue;
	}
	
    /**
     * Create a temporary queue - queue unique to this connection and valid for
     * the lifetime of the connection
     *
     * @return a reference to Queue instance
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		exceptionIfClosed();
		// 7 is the destination type passed for a temporary queue.
		return (TemporaryQueue) createTemporaryDestination(7);
	}

    /**
     * Create a receiver for the specified queue
     *
     * @param queue - queue to receive messages from
     *
     * @return a reference to QueueReceiver instance
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		exceptionIfClosed();
		return createReceiver(queue, null);
	}

    /**
     * Create a receiver for the specified queue using the selector criteria
     *
     * @param queue - queue to receive messages from
     * @param selector - selection criteria for messages
     *
     * @return a reference to QueueReceiver instance
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException {
		exceptionIfClosed();
		// Only createReceiver rejects a null queue explicitly. The sender path accepts null as an
		// unbound sender.
		if (queue == null) {
			throw new JMSException("Queue cannot be null");
		}
		if (queue instanceof JNDITopicQueue) {
			((JNDITopicQueue) queue).setType(JNDITopicQueue.OPEN3_QUEUE);
			((JNDITopicQueue) queue).setInstanceNum( ((ConnectionMessageHandler) getConnection()).getInstanceNum() );
		}
		
		if (Open3Error.isLevelEnabled(5, 4)) {
			_err.logMessage(5, 4, "createReceiver()",
							"queue = " + queue + ", msgSelector = " + selector);
		}
		
		MessageConsumerImpl consumer = new QueueReceiverImpl(this, queue, selector, 0);
		// The consumer receives its ID only after being registered with the session.
		consumer.setConsumerID( registerConsumer(consumer) );
		return (QueueReceiver) consumer;
	}

    /**
     * Create a queue sender for the specified queue
     *
     * @param queue - queue messages will be sent to
     *
     * @return a reference to QueueSender instance
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueSender createSender(Queue queue) throws JMSException {
		exceptionIfClosed();
		if (queue instanceof JNDITopicQueue) {
			((JNDITopicQueue) queue).setType(JNDITopicQueue.OPEN3_QUEUE);
			((JNDITopicQueue) queue).setInstanceNum( ((ConnectionMessageHandler) getConnection()).getInstanceNum() );
		}
		
		if (Open3Error.isLevelEnabled(5, 4)) {
			_err.logMessage(5, 4, "createSender()", "queue = " + queue);
		}

		MessageProducerImpl producer = new QueueSenderImpl(this, queue);
		producer.setProducerID( registerProducer(producer) );
		return (QueueSender) producer;
	}
	
	//
	// Open3 specific methods
	//
	public QueueReceiver createBrowserReceiver(Queue queue) throws JMSException {
		exceptionIfClosed();
		return createBrowserReceiver(queue, null);
	}
	
	public QueueReceiver createBrowserReceiver(Queue queue, String selector) throws JMSException {
		exceptionIfClosed();
		if (queue instanceof JNDITopicQueue) {
			((JNDITopicQueue) queue).setType(JNDITopicQueue.OPEN3_QUEUE);
			((JNDITopicQueue) queue).setInstanceNum( ((ConnectionMessageHandler) getConnection()).getInstanceNum() );
		}

		if (Open3Error.isLevelEnabled(5, 4)) {
			_err.logMessage(5, 4, "createBrowserReceiver()",
							"queue = " + queue + ", msgSelector = " + selector);
		}

		// subType 1 makes the receiver a browser receiver, and QueueBrowserImpl relies on it.
		MessageConsumerImpl consumer = new QueueReceiverImpl(this, queue, selector, 1);
		consumer.setConsumerID( registerConsumer(consumer) );
		return (QueueReceiver) consumer;
	}
	
	public QueueReceiver createMonitorReceiver(Queue queue) throws JMSException {
		exceptionIfClosed();
		if (queue instanceof JNDITopicQueue) {
			((JNDITopicQueue) queue).setType(JNDITopicQueue.OPEN3_QUEUE);
			((JNDITopicQueue) queue).setInstanceNum( ((ConnectionMessageHandler) getConnection()).getInstanceNum() );
		}

		if (Open3Error.isLevelEnabled(5, 4)) {
			_err.logMessage(5, 4, "createMonitorReceiver()",
							"queue = " + queue);
		}

		// Monitor receivers use subType 4 and never take a selector.
		MessageConsumerImpl consumer = new QueueReceiverImpl(this, queue, null, 4);
		consumer.setConsumerID( registerConsumer(consumer) );
		return (QueueReceiver) consumer;
	}
	
	/**
	 * Always throws IllegalStateException, as do the three monitor methods below.
	 */
	public QueueReceiver createClientMonitor(String clientID) throws JMSException {
		throw new javax.jms.IllegalStateException("Client Monitor feature not yet implemented.");
	}
	
	public QueueReceiver createQueueMonitor(Queue queue) throws JMSException {
		throw new javax.jms.IllegalStateException("Queue Monitor feature not yet implemented.");
	}
	
	public QueueReceiver createDirectorMonitor(String directorID) throws JMSException {
		throw new javax.jms.IllegalStateException("Director Monitor feature not yet implemented.");
	}
	
	public QueueReceiver createServerMonitor(String serverID) throws JMSException {
		throw new javax.jms.IllegalStateException("Server Monitor feature not yet implemented.");
	}
}
