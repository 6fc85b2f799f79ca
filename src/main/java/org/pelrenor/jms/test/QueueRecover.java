/*
 * Checks Session.recover under three acknowledgement modes against the "stock@test" queue and
 * prints SUCCESS or a FAILURE reason for each. main runs the client-acknowledge case first, then
 * the automatic and dups-ok cases. Each case uses its own connection, which is closed at the end.
 * Every receive blocks with no timeout, so each case waits until enough messages arrive: three
 * distinct ones for the first case and two for each of the others.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;

public class QueueRecover {

	/**
	 * Two messages are taken without being acknowledged, and then recover is called. The next two
	 * receives must return those same two objects, compared by reference, both flagged as
	 * redelivered. The fifth receive must return a new, unflagged message.
	 */
	public void clientAckTest() throws Exception {
		QueueConnectionFactory factory = new QueueConnectionFactoryImpl();
		QueueConnection connection = null;
		QueueSession session = null;
		MessageConsumer consumer = null;

		Message m1 = null;
		Message m2 = null;
		Message m3 = null;
		Message m4 = null;
		
		try {
			System.out.println ("\n\nSTART TEST - CLIENT_ACKNOWLEDGE Recover Test");
			connection = factory.createQueueConnection();
			session = connection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);
			
			consumer = session.createReceiver(session.createQueue("stock@test"));
			connection.start();

			m1 = consumer.receive();
			System.out.println("Message 1: " + m1.getJMSMessageID());	

			m2 = consumer.receive();
			System.out.println("Message 2: " + m2.getJMSMessageID());	

			try{ Thread.sleep(1000); } catch (Exception e) {}
			
			session.recover();
			
			m3 = consumer.receive();
			System.out.println("Message 3: " + m3.getJMSMessageID());	

			m4 = consumer.receive();
			System.out.println("Message 4: " + m4.getJMSMessageID());	

			Message m5 = consumer.receive();
			System.out.println("Message 5: " + m5.getJMSMessageID());	

			// For example, deliveries A, B, then A, B, C after recover pass. Deliveries A, B, then
			// C, D, E fail as invalid retrieval.
			if ((m1==m3) && (m2 == m4) && (m5 != m1) && (m5 != m2)) {

				if (m3.getJMSRedelivered() && m4.getJMSRedelivered() && !m5.getJMSRedelivered()) {
					System.out.println ("SUCCESS");
				} else {
					System.out.println ("FAILURE - invalid JMSRedelivered flag");
				}

			} else {
				System.out.println ("FAILURE - invalid message retrieval");
			}
			
			
		} catch (Exception e) {
			System.out.println("FAILURE");
			e.printStackTrace();
		}

		try { 
			connection.close(); 
		} catch (Exception e) {}
		
	}
	
	
	/**
	 * The test expects the first message not to come back after recover. The next receive must
	 * return a different message, and neither message may be flagged as redelivered. Any mode
	 * other than automatic or dups-ok prints a FAILURE line and returns before connecting.
	 */
	public void otherAckTest(int ackMode) throws Exception {
		QueueConnectionFactory factory = new QueueConnectionFactoryImpl();
		QueueConnection connection = null;
		QueueSession session = null;
		MessageConsumer consumer = null;

		Message m1 = null;
		Message m2 = null;
		
		try {

			if (ackMode == QueueSession.AUTO_ACKNOWLEDGE) {
				System.out.println ("\n\nSTART TEST - AUTO_ACKNOWLEDGE Recover Test");
			} else if (ackMode == QueueSession.DUPS_OK_ACKNOWLEDGE) {
				System.out.println("\n\nSTART TEST - DUPS_OK_ACKNOWLEDGE Recover Test");
			} else {
				System.out.println("\n\nSTART TEST - Invalid Test\nFAILURE");
				return;
			}

			connection = factory.createQueueConnection();
			session = connection.createQueueSession(false, ackMode);
			
			consumer = session.createReceiver(session.createQueue("stock@test"));
			connection.start();

			m1 = consumer.receive();
			System.out.println("Message 1: " + m1.getJMSMessageID());	

			session.recover();
			
			m2 = consumer.receive();
			System.out.println("Message 2: " + m2.getJMSMessageID());	

			if (m1 != m2) {

				if (!m1.getJMSRedelivered() && !m2.getJMSRedelivered()) {
					System.out.println ("SUCCESS");
				} else {
					System.out.println ("FAILURE - invalid JMSRedelivered flag");
				}

			} else {
				System.out.println ("FAILURE - invalid message delivery");
			}
			
			
		} catch (Exception e) {
			System.out.println("FAILURE");
			e.printStackTrace();
		}

		// Close errors are ignored, including the case where setup failed before the connection
		// existed.
		try { 
			connection.close(); 
		} catch (Exception e) {}
		
	}
	
	
	public static void main(String[] args) throws Exception {
		QueueRecover test = new QueueRecover();
		test.clientAckTest();
		test.otherAckTest(QueueSession.AUTO_ACKNOWLEDGE);
		test.otherAckTest(QueueSession.DUPS_OK_ACKNOWLEDGE);
	}

}
