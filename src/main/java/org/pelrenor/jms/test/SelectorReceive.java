/*
 * Subscribes twice to the "stock"/"test" topic on one session, each subscriber with its own
 * message selector. It prints which listener received each message, along with the message's text
 * and XML form. Both listeners are set before tConn.start, and main returns right after starting.
 */
package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;

public class SelectorReceive {

	public static void main(String[] args) {

		String selector1 = "JMSPriority = 4 AND name = 'SUN'";
		// Against the messages SelectorSend publishes, selector1 matches only the priority 4
		// message named SUN and selector2 matches only the priority 8 one. The priority 4 message
		// named LU matches neither.
		String selector2 = "JMSPriority between 5 and 9";
		
		try {
	
			TopicConnectionFactory tConFactory = new TopicConnectionFactoryImpl();
			Topic topic = new TopicImpl ("stock", "test");

			TopicConnection         tConn = tConFactory.createTopicConnection();
			TopicSession            session = tConn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber		sub = session.createSubscriber(topic, selector1, false);

			sub.setMessageListener(new MessageListener() {
					public void onMessage(Message msg) {
						System.out.println("-----Listener 1---------------" + msg.getClass().getName() + "----------------------");
						try {
							// A non-text message makes this cast fail. The error is printed and
							// the XML line still follows.
							System.out.println("Text = " + ((TextMessage) msg).getText());
						} catch (Exception e) {
							System.out.println("Problem reading message text: " + e);
						}
						System.out.println("Received:\n" + ((MessageImpl) msg).getXML());
					}
				});

			sub = session.createSubscriber(topic, selector2, false);
			
			sub.setMessageListener(new MessageListener() {
					public void onMessage(Message msg) {
						System.out.println("-----Listener 2---------------" + msg.getClass().getName() + "----------------------");
						try {
							System.out.println("Text = " + ((TextMessage) msg).getText());
						} catch (Exception e) {
							System.out.println("Problem reading message text: " + e);
						}
						System.out.println("Received:\n" + ((MessageImpl) msg).getXML());
					}
				});

			tConn.start();

		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}

	}

}
