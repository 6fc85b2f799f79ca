package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import org.pelrenor.jms.base.MessageProducerImpl;
import org.pelrenor.jms.base.SessionImpl;

/**
 * QueueSenderImpl class
 *
 */
public class QueueSenderImpl extends MessageProducerImpl implements QueueSender
{
    /**
     * Default QueueSenderImpl constructor - called if QueueSender does not have
     * a default queue
     *
     * @param session - reference to creating QueueSession
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
    public QueueSenderImpl(SessionImpl session)
        throws JMSException
    {
        // A null queue makes this an unbound sender. Only the send overloads that take an explicit
        // queue work on it.
        this(session, null);
    }

    /**
     * QueueSenderImpl constructor - called if QueueSender has a default queue
     *
     * @param session - reference to creating QueueSession
     * @param queue - default queue
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public QueueSenderImpl(SessionImpl session, Queue queue) throws JMSException {
		super(session);
		_queue = queue;
	}
	
	private Queue			_queue;
	
	public Queue getQueue() throws JMSException {
		return _queue;
	}
	
    /**
     * Send a message to the default queue using the given delivery mode,
     * priority and lifetime
     *
     * @param msg - message to be sent
     * @param delMode - delivery mode
     * @param priority - delivery priority
     * @param timelimit - message expiration time
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void send(Message msg, int delMode, int priority, long timelimit) throws JMSException {
		// State 1 means the producer is closed.
		if (getState() == CLOSED) {
			throw new javax.jms.IllegalStateException("producer is closed");
		}
		// Overloads without a queue argument need a default queue, and throw when none is set.
		if (_queue == null) {
			throw new javax.jms.IllegalStateException("Unsupported Operation - default queue is not defined");
		}

		super.send(_queue, msg, delMode, priority, timelimit);
	}
	
    /**
     * Send the message to the queue using default values for delivery mode,
     * priority and lifetime
     *
     * @param msg - message to be sent
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void send(Message msg) throws JMSException {
		if (getState() == CLOSED) {
			throw new javax.jms.IllegalStateException("producer is closed");
		}
		if (_queue == null) {
			throw new javax.jms.IllegalStateException("Unsupported Operation - default queue is not defined");
		}

		super.send(_queue, msg);
	}
	
    /**
     * Send the message to the specified queue
     *
     * @param queue - the queue to send the message to
     * @param msg - message to be sent
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void send(Queue queue, Message msg) throws JMSException {
		if (getState() == CLOSED) {
			throw new javax.jms.IllegalStateException("producer is closed");
		}
		// Overloads with a queue argument are refused once a default queue exists, even when the
		// same queue is passed.
		if (_queue != null) {
			throw new javax.jms.IllegalStateException("Unsupported Operation - default queue has been defined");
		}

		super.send(queue, msg);
	}
	
    /**
     * Send the message to the specified queue
     *
     * @param queue - the queue to send the message to
     * @param msg - message to be sent
     * @param delMode - delivery mode
     * @param priority - delivery priority
     * @param timelimit - message expiration time
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void send(Queue queue, Message msg, int delMode, int priority, long timelimit) throws JMSException {
		if (getState() == CLOSED) {
			throw new javax.jms.IllegalStateException("producer is closed");
		}
		if (_queue != null) {
			throw new javax.jms.IllegalStateException("Unsupported Operation - default queue has been defined");
		}

		super.send(queue, msg, delMode, priority, timelimit);
	}
}
