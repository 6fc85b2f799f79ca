/*
 * Subscribes to a director monitor and prints each registration add or removal it reports, naming
 * the destination involved. doSomething builds a topic connection and session and attaches a
 * listener to the monitor consumer. Only then does it start the connection, so delivery begins
 * with the listener already in place. Setup errors are printed and the method returns normally,
 * leaving the connection open.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jmsx.DirMonitorMessage;

/**
 * Facilitate simple tests in various environments.
 */
public class DirectorMonitorTest {

	public void doSomething() throws Exception {
		TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
		TopicConnection connection = null;
		TopicSession session = null;
		
		try {
			connection = factory.createTopicConnection();
			// The acknowledge mode is passed as NO_ACKNOWLEDGE rather than one of the Session constants.
			session = connection.createTopicSession(false, SessionImpl.NO_ACKNOWLEDGE);

			((SessionImpl) session).createDirectorMonitor().setMessageListener(new MessageListener() {
				// Anything other than a DirMonitorMessage is reported rather than thrown, and so
				// is any action other than the two registration codes. Exceptions from the getters
				// are caught, so none escapes onMessage.
				public void onMessage(Message m) {
					try {
						if (m instanceof DirMonitorMessage) {
							DirMonitorMessage msg = (DirMonitorMessage) m;
							if (msg.getAction() == DirMonitorMessage.ADD_REGISTRATION) {
								System.out.println("Adding reg  : " + msg.getDestination());
							} else if (msg.getAction() == DirMonitorMessage.DELETE_REGISTRATION) {
								System.out.println("Removing reg: " + msg.getDestination());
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
			
			System.out.println("Monitor is connected. Starting information flow...");
			connection.start();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		DirectorMonitorTest test = new DirectorMonitorTest ();
		test.doSomething();
	}
	 
}
