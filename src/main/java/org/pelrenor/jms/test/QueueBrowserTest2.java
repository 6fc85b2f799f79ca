/*
 * Watches the "stock"/"test" queue through a browser receiver and prints a line for each change it
 * reports. A BrowserMessage is printed as a removal, by its key; any other message is printed as
 * an addition, by its message ID. The listener is attached before the connection starts. Setup
 * errors print a stack trace and the method returns.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;
import org.pelrenor.jms.queue.QueueSessionImpl;
import org.pelrenor.jmsx.BrowserMessage;

public class QueueBrowserTest2 {

	public void doSomething () throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) new QueueConnectionFactoryImpl();
		QueueConnection conn = null;
		QueueSession session = null;
		QueueImpl queue = new QueueImpl ("stock", "test");
		try{
			conn = f.createQueueConnection();
			// The acknowledge mode is passed as NO_ACKNOWLEDGE rather than one of the Session constants.
			session = conn.createQueueSession(false, QueueSessionImpl.NO_ACKNOWLEDGE);
			MessageConsumer receiver2 = (MessageConsumer) ((QueueSessionImpl) session).createBrowserReceiver(queue);

			receiver2.setMessageListener(new MessageListener() {
				public void onMessage(Message msg) {
					try {
						if (msg instanceof BrowserMessage) {
							System.out.println("Removing message: " + ((BrowserMessage) msg).getKey());
						} else {
							// A message that is neither a BrowserMessage nor a MessageImpl throws
							// ClassCastException here, and the catch below reports it.
							System.out.println("Adding message: " + ((MessageImpl) msg).getMessageID());
						}
					} catch (Exception e) {
						System.out.println ("Problem reading message: " + e);
					}
				}
			});

	
			conn.start();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}



	}

	/**
	 * @param args 
	 */
	public static void main(String[] args) throws Exception {
		QueueBrowserTest2 test = new QueueBrowserTest2();
		test.doSomething();
	}

}
