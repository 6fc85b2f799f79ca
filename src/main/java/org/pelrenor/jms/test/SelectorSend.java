/*
 * Publishes three text messages to the "stock"/"test" topic, each with a name property, so
 * SelectorReceive's selectors can be checked. SUN and LU go out at priority 4 and IBM at priority
 * 8. The connection is never started, because it only publishes, and it is closed after the last
 * publish.
 */
package org.pelrenor.jms.test;

import javax.jms.DeliveryMode;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;

public class SelectorSend {

	public static void main(String[] args) {
		try {
	
			TopicConnectionFactory tConFactory = new TopicConnectionFactoryImpl();
			Topic topic = new TopicImpl ("stock", "test");
			TopicConnection         tConn = tConFactory.createTopicConnection();
			TopicSession            session = tConn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicPublisher 		pub = session.createPublisher(topic);

			TextMessage 		msg1 = session.createTextMessage("Hello - 1");
			TextMessage 		msg2 = session.createTextMessage("Hello - 2");
			TextMessage 		msg3 = session.createTextMessage("Hello - 3");

			// Selectors compare these name values together with the priority given at publish
			// time.
			msg1.setStringProperty("name", "SUN");
			msg2.setStringProperty("name", "IBM");
			msg3.setStringProperty("name", "LU");

			// publish each message with its own priority and no expiration
			pub.publish(msg1, DeliveryMode.NON_PERSISTENT, 4, 0);
			pub.publish(msg2, DeliveryMode.NON_PERSISTENT, 8, 0);
			pub.publish(msg3, DeliveryMode.NON_PERSISTENT, 4, 0);

			tConn.close();
			
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}

	}

}
