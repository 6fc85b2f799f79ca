/*
 * A JMS Queue destination backed by the base destination's name, namespace and instance fields,
 * always with the OPEN3_QUEUE type. It can also be built from an XSTPDestination of queue or
 * temporary-queue type. The queue name is the name and namespace joined by a separator;
 * setQueueName parses that form back.
 */
package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.Queue;

import org.pelrenor.jms.base.DestinationImpl;
import org.pelrenor.jmsx.Director;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * QueueImpl class
 *
 */
public class QueueImpl extends DestinationImpl implements Queue
{
	public QueueImpl(String name, String namespace) {
		setName(name);
		setNamespace(namespace);
		setType(OPEN3_QUEUE);
	}

	public QueueImpl(String name, String namespace, int instance) {
		setDestination(name, namespace, instance, OPEN3_QUEUE);
	}
	
	public QueueImpl(String name, String namespace, int instance, Open3GUID guid) {
		setDestination(name, namespace, instance, OPEN3_QUEUE, guid);
	}

	public QueueImpl(String name, String namespace, int instance, Open3GUID guid, Director director) {
		setDestination(name, namespace, instance, OPEN3_QUEUE, guid, director);
	}
	
	public QueueImpl(XSTPDestination destination) {
			 
		if (destination == null) {
			throw new NullPointerException("destination cannot be null");
		}
		// Only queue and temporary-queue destinations are accepted; topics and other types are
		// rejected.
		if ((destination.getType() != XSTPDestination.IDX_DT_QUEUE) &&
			(destination.getType() != XSTPDestination.IDX_DT_TEMP_QUEUE)) 
		{
			throw new IllegalArgumentException("destination must be of type QUEUE");
		}
		setDestination(destination);
	}
	
	public final String getQueueName() throws JMSException {
		// For example, name "orders", namespace "east" and separator '.' give "orders.east".
		return getName() + _destinationNameSeparator + getNamespace();
	}
	
	public final void setQueueName(String qName, char separator) throws JMSException {
		// The separator is stored before validation, so it changes even when the name is rejected.
		_destinationNameSeparator = separator;
		// Splits at the first separator: with '.', "a.b.c" gives name "a" and namespace "b.c". A
		// name without the separator throws.
		int i = qName.indexOf(_destinationNameSeparator);
		if (i == -1) {
			throw new JMSException("Illegal name supplied");
		}
		setName( qName.substring(0,i) );
		setNamespace( qName.substring(i+1,qName.length()) );
	}

	public String toString() {
		return super.toString();
	}
}
