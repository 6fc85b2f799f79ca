/*
 * Answers text messages arriving on the "stock@test" topic by publishing a fixed text reply to
 * each message's reply-to destination. The listener shares the session and publisher with the
 * constructor and overwrites toTopic on every message. Text messages without a reply-to are
 * printed but not answered; other message types only print a notice.
 */
package org.pelrenor.jms.test;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;

public class TopicReply {
  
  private TopicConnection topicConnection = null;
  private TopicSession session = null;
  private Topic toTopic = null;
  private Topic fromTopic = null;
  private TopicPublisher publisher = null;
  private TopicSubscriber subscriber = null;
  
  public TopicReply() throws Exception {
    TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
    
    
    try {
      //init
      
      topicConnection = factory.createTopicConnection();
      session = topicConnection.createTopicSession(false, 
						   TopicSession.AUTO_ACKNOWLEDGE);
      
      fromTopic = session.createTopic("stock@test");
      // Created with no destination, so each publish must name its target topic explicitly.
      publisher = session.createPublisher(null);
      subscriber = session.createSubscriber(fromTopic);
      subscriber.setMessageListener(new MessageListener() {
	  public void onMessage(Message msg) {
	    try {
	      if(msg instanceof TextMessage) {
		System.out.println
		  ("Received: [" + ((TextMessage)msg).getText() + "]");
		Message sendMessage = 
		  session.createTextMessage("Hello from the reply");
		// Non-persistent replies are not stored by the provider for later delivery.
		sendMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);

		// The reply goes wherever the requester asked, such as a temporary topic it created.
		toTopic = (Topic) msg.getJMSReplyTo();
		if(toTopic != null) {
		  publisher.publish(toTopic, sendMessage);
		}
		
	      }
	      else {
		System.out.println("Other Received");
	      }
	    }
	    catch (Exception e) {
	      System.out.println("Problem reading message: " + e);
	    }
	  }
	}
			     );
      
      // The listener is registered before start, so delivery begins with a handler in place.
      topicConnection.start();
    } catch (Exception e)  {
      System.out.println("Reply crashed: " + e);
    }
    
  }
  
  public static void main(String argv[]) throws Exception {
    TopicReply app = new TopicReply();
  }
}
