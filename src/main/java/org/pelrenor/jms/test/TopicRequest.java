/*
 * Publishes one text request to the "stock@test" topic, naming a newly created temporary topic as
 * its reply-to, and prints any text message that arrives on that temporary topic. The subscriber
 * and listener are set up and the connection is started before the request is published, so the
 * temporary topic is already being listened on when a reply comes back.
 */
package org.pelrenor.jms.test;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;

public class TopicRequest {
  private TopicConnection topicConnection = null;
  private TopicSession session = null;
  private Topic toTopic = null;
  private Topic fromTopic = null;
  

  public TopicRequest() throws Exception {
    TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
    
    
    try {
      Message message;
      TopicPublisher publisher;
      MessageConsumer receiver;
      //init
      
      topicConnection = factory.createTopicConnection();
      session = topicConnection.createTopicSession(false, 
						   TopicSession.AUTO_ACKNOWLEDGE);
      
      toTopic = session.createTopic("stock@test");
      // A temporary topic exists only while this connection lives, so replies can reach this
      // requester only while it keeps running.
      fromTopic = session.createTemporaryTopic(); 
      publisher = session.createPublisher(toTopic);
      receiver = session.createSubscriber(fromTopic);
      
      receiver.setMessageListener(new MessageListener() {
	  public void onMessage(Message msg) {
	    try {
	      if(msg instanceof TextMessage) {
		System.out.println
		  ("Received: [" + ((TextMessage)msg).getText() + "]");
	      }
	      else {
		System.out.println("Other Received");
	      }
	    }
	    catch (Exception e) {
	      System.out.println("Problem reading message");
	    }
	  }
	}
				  );
      topicConnection.start();
      
      message = session.createTextMessage("Hello from the requestor");
      message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
      // The responder reads this header to decide where to publish its answer.
      message.setJMSReplyTo(fromTopic);
      
      publisher.publish(message);
      
    } catch (Exception e)  {
      System.out.println("Request crashed: " + e);
    }
  }
  
  public static void main(String argv[]) throws Exception {
    TopicRequest app = new TopicRequest();
  }
}
