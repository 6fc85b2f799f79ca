/*
 * Prints registration changes for one queue. A monitor receiver on the "stock"/"test" queue
 * delivers MonitorMessage notices, and each add or delete is shown with the client it concerns.
 * The listener is registered before connection.start, so delivery begins only once it is in place.
 * Setup errors are printed and doSomething returns normally.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;
import org.pelrenor.jms.queue.QueueSessionImpl;
import org.pelrenor.jmsx.MonitorMessage;

/**
 * Facilitate simple tests in various environments.
 */
public class QueueMonitorTest {

	public void doSomething() throws Exception {
		QueueConnectionFactory factory = new QueueConnectionFactoryImpl();
		QueueConnection connection = null;
		QueueSession session = null;
		QueueImpl queue = new QueueImpl ("stock", "test");
		
		try {
			connection = factory.createQueueConnection();
			// Uses the implementation's NO_ACKNOWLEDGE mode rather than a Session constant, and
			// the session is then cast to QueueSessionImpl. This setup therefore depends on the
			// factory above.
			session = connection.createQueueSession(false, QueueSessionImpl.NO_ACKNOWLEDGE);
			MessageConsumer monitor = (MessageConsumer) ((QueueSessionImpl) session).createMonitorReceiver(queue);
			
			monitor.setMessageListener(new MessageListener() {
				public void onMessage(Message m) {
					try {
						// Messages of other types and unknown action codes are printed. Exceptions
						// from the getters are caught, so nothing escapes onMessage.
						if (m instanceof MonitorMessage) {
							MonitorMessage msg = (MonitorMessage) m;
							if (msg.getAction() == MonitorMessage.ADD_REGISTRATION) {
								System.out.println("Adding reg  : " + msg.getClient());
							} else if (msg.getAction() == MonitorMessage.DELETE_REGISTRATION) {
								System.out.println("Removing reg: " + msg.getClient());
							} else {
								System.out.println("Unexpected action: " + msg.getAction());
							}
						} else {
							System.out.println("Unexpected message type");
						}
						
					} catch (Exception e) {
						System.out.println("Problem reading message: " + e);
					}
				}
			});
			connection.start();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		 
	public static void main(String[] args) throws Exception {
		QueueMonitorTest test = new QueueMonitorTest();
		test.doSomething();
	}
}
