/*
 * A queue consumer that passes session, queue, selector and subtype to the base consumer, and
 * returns its destination as a Queue.
 */
package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import org.pelrenor.jms.base.MessageConsumerImpl;
import org.pelrenor.jms.base.SessionImpl;

/**
 * QueueReceiverImpl class
 *
 */
public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver
{
	public QueueReceiverImpl(SessionImpl session, Queue queue, String selector, int subType) {
		super(session, queue, selector, subType);
	}
	
	public final Queue getQueue() throws JMSException {
		// The cast holds because the constructor only accepts a Queue as the destination.
		return (Queue) getDestination();
	}
}
