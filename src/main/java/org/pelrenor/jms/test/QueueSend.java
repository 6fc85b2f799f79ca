/*
 * Sends NUM_MESSAGES non-persistent text messages to the "stock"/"test" queue, each holding
 * "counter[n]" with n counting from 1, then closes the connection. On failure it prints the error,
 * the linked exception when the error is a JMSException, and the stack trace.
 */
package org.pelrenor.jms.test;

import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;

public class QueueSend {

	public static final int NUM_MESSAGES = 1;
	/**
	 * Upper bound, in milliseconds, for the random pause after each send.
	 */
	public static final int MAX_WAIT = 1000;


	public void QueueSend(){}

	public void doSomething() throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) new QueueConnectionFactoryImpl();
		QueueConnection conn = null;
		QueueSession session = null;
		QueueSender qSender = null;
		QueueImpl queue = new QueueImpl("stock", "test");
		TextMessage msg;
		
		try {
			conn = f.createQueueConnection();
			session = conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
			qSender = session.createSender(queue);
			qSender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			qSender.setDisableMessageID(false);

			for (int i = 0; i < NUM_MESSAGES; i++) {
				msg = ((Session) session).createTextMessage();
				msg.setText("counter[" + (i+1) + "]");
				qSender.send(msg);
				
				// Sleeps from 1 to 1000 ms. nextFloat lies in [0, 1), so 0.25 gives 1 + 250 = 251
				// ms, and values near 1 give 1000.
				Thread.sleep(1 + (int) (new Random().nextFloat() * MAX_WAIT));
			}
			conn.close();

		} catch(Exception e) {
			System.out.println("Send failed: " + e);	
			if (e instanceof JMSException) {
				System.out.println("\tlinked error: " + ((JMSException) e).getLinkedException());	
			}
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		QueueSend test = new QueueSend();
		test.doSomething();
	}

}
