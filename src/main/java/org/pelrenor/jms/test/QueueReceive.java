/*
 * Receives from the "stock"/"test" queue in an endless loop with automatic acknowledgement and
 * prints each message in XML form. The connection and session are held in fields, and nothing
 * closes them.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;

public class QueueReceive {

	private int _count = 0;

	private QueueConnection queueConnection = null;
	private QueueSession session = null;

	public void doSomething() throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) new QueueConnectionFactoryImpl();
		QueueImpl queue = new QueueImpl ("stock", "test");
		try{
			queueConnection = f.createQueueConnection();
			session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer receiver = session.createReceiver(queue);
				
			queueConnection.start();
			while(true) {
				System.out.println ("Waiting . . . . .");
				try{
					// Waits up to 5000 ms, and a timeout yields null. _count rises on every
					// attempt, so timeouts are numbered too: a message that arrives after two
					// empty waits prints as Message 3. Errors in one attempt are printed and the
					// loop carries on.
					Message msg = receiver.receive(5000);

					System.out.println("Message " + ++_count + " received:");
					if (msg != null) {
						System.out.println(((MessageImpl) msg).getXML());
					} else {
						System.out.println ("message is null");
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * @param args 
	 */
	public static void main(String[] args) throws Exception {
		QueueReceive test = new QueueReceive();
		test.doSomething();
	}

}
