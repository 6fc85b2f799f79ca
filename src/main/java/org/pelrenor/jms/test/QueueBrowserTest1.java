/*
 * Browses the queue built from "stock" and "test" over and over and prints the JMS message ID of
 * each message present, pausing half a second between passes. The loop has no exit, so the program
 * runs until it is stopped.
 */
package org.pelrenor.jms.test;

import java.util.Enumeration;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;

public class QueueBrowserTest1 {

	public void doSomething () throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) new QueueConnectionFactoryImpl();
		QueueConnection conn = null;
		QueueSession session = null;
		QueueBrowser qb = null;
		Queue queue = new QueueImpl ("stock", "test");
		// If any setup step fails, the stack trace is printed and the method returns before
		// browsing starts.
		try{
			conn = f.createQueueConnection();
			session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			qb = session.createBrowser(queue);
			conn.start();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		int counter = 0;
		Enumeration enu = null;
		while(true) {
			
			try{
				// A fresh enumeration is requested on each pass, so each listing shows the queue
				// at that moment. The counter restarts at zero to number the messages within one
				// pass. Any failure skips the rest of the pass, pause included.
				enu = qb.getEnumeration();
			} catch (Exception e) {
				System.out.println ("Problem getting enumeration: " + e);
				continue;
			}

			try {
				counter = 0;
				while (enu.hasMoreElements()) {
					Message m = (Message) enu.nextElement();
					System.out.println("Message " + counter++ + ":  " + m.getJMSMessageID());
				}

			} catch (Exception e) {
				System.out.println ("Problem getting next element: " + e);
				continue;
			}

			System.out.println ("...");
	
			try {
				Thread.sleep(500);
			} catch (Exception e) {}

		}

	}

	/**
	 * @param args 
	 */
	public static void main(String[] args) throws Exception {
		QueueBrowserTest1 test = new QueueBrowserTest1();
		test.doSomething();
	}

}
