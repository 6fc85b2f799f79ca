/*
 * A session that builds topic destinations, publishers and subscribers for its connection, with
 * every public method calling exceptionIfClosed first. Publishers and subscribers are registered
 * with the session and given the ID it returns. Subscribers of every kind (plain, durable,
 * browser, monitor) are TopicSubscriberImpl instances that differ in durable name, selector,
 * noLocal and the consumer type number passed. Topics that arrive as JNDITopicQueue objects are
 * first marked as topics and given this connection's instance number.
 */
package org.pelrenor.jms.topic;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.jms.base.ConnectionMessageHandler;
import org.pelrenor.jms.base.JNDITopicQueue;
import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.util.Open3Error;

public class TopicSessionImpl 
  extends SessionImpl
  implements TopicSession {

  /**
   * Logger used only for the level-5 debug messages below.
   */
  private Open3Error _err;

  public TopicSessionImpl(ConnectionImpl connection, 
                          boolean transacted, 
                          int acknowledgeMode) 
    throws JMSException {
    super(connection, transacted, acknowledgeMode);

    _err = new Open3Error("TopicSessionImpl");
  }

  //------------------------------------------------------------
  // TopicSession interface
  //------------------------------------------------------------
  public void unsubscribe(String name)
    throws JMSException {
    exceptionIfClosed();
    // A null name is ignored, so unsubscribe(null) does nothing after the closed check.
    if (name != null) {
      removeDurable(name);
    }
  }

  //------------------------------------------------------------
  // Session interface
  //------------------------------------------------------------
  public Topic createTopic(String topicName)
    throws JMSException {
    exceptionIfClosed();

    // need to get instance number from connection - always assume it's local
    TopicImpl topic 
      = new TopicImpl(null, null, 
                      ((ConnectionMessageHandler)getConnection()).getInstanceNum());
    // The topic starts with a null name and namespace. setTopicName fills both from the full name
    // using the session's separator, and throws if the separator is absent.
    topic.setTopicName(topicName, getDestinationNameSeparator());

    // A name that splits correctly is still refused when validateDestinationName rejects the
    // resulting destination.
    if (validateDestinationName(topic.getXSTPDestination())) {
      return (Topic)topic;
    } else {
      throw new JMSException("Invalid topic name - does not exist");
    }
  }
  
  public TemporaryTopic createTemporaryTopic()
    throws JMSException {
    exceptionIfClosed();

    return ((TemporaryTopic)
            createTemporaryDestination(6));

  }
  
  public TopicSubscriber createSubscriber(Topic topic, 
                                          String messageSelector, 
                                          boolean noLocal) 
    throws JMSException {
    exceptionIfClosed();

    // Plain subscribers go through the durable path with a null name, so they share its null-topic
    // check and registration.
    return createDurableSubscriber(topic, null, messageSelector, noLocal);
  }
  
  public TopicSubscriber createSubscriber(Topic topic) 
    throws JMSException {
    exceptionIfClosed();

    return createSubscriber(topic, null, false);
  }
  
  public TopicPublisher createPublisher(Topic topic) 
    throws JMSException {
    exceptionIfClosed();

    // Retypes a JNDI-bound object as a topic for this connection before use; the same step appears
    // in each subscriber factory.
    if (topic instanceof JNDITopicQueue) {
      ((JNDITopicQueue)topic).setType(JNDITopicQueue.OPEN3_TOPIC);
      ((JNDITopicQueue)topic).setInstanceNum(
        ((ConnectionMessageHandler)getConnection()).getInstanceNum());        
    }

    // The level check avoids building the log string when debug logging is off.
    if (Open3Error.isLevelEnabled(5, 4)) {
      _err.logMessage(5, 4, 
                      "createPublisher()", "topic = " + topic);
    }
    TopicPublisherImpl producer = new TopicPublisherImpl(this, topic);
    // The producer receives the ID assigned by the session's registry before it is returned.
    producer.setProducerID(registerProducer(producer));
    return producer;
  }
  
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, 
                                                 String messageSelector, 
                                                 boolean noLocal) 
    throws JMSException {
    exceptionIfClosed();

    // A null topic is refused here, before any subscriber is built or registered.
    if (topic == null) {
      throw new JMSException("Queue cannot be null");
    }      
    if (topic instanceof JNDITopicQueue) {
      ((JNDITopicQueue)topic).setType(JNDITopicQueue.OPEN3_TOPIC);
      ((JNDITopicQueue)topic).setInstanceNum(
        ((ConnectionMessageHandler)getConnection()).getInstanceNum());        
    }

    if (Open3Error.isLevelEnabled(5, 4)) {
      _err.logMessage(5, 4, 
                      "createDurableSubscriber()",
                      "topic = " + topic + ", msgSelector = " + messageSelector 
                      + ", noLocal = " + noLocal + ", name = " + name);
    }
    TopicSubscriberImpl consumer 
      = new TopicSubscriberImpl(this, topic, messageSelector, noLocal, name, 
                                0);
    consumer.setConsumerID(registerConsumer(consumer));
    return consumer;
  }
  
  public TopicSubscriber createDurableSubscriber(Topic topic, String name) 
    throws JMSException {
    exceptionIfClosed();

    // A durable subscriber with no selector, and noLocal false, so local messages are received
    // too.
    return createDurableSubscriber(topic, name, null, false);
  }

  public TopicSubscriber createBrowserSubscriber(Topic topic) 
    throws JMSException {
    exceptionIfClosed();

    return createBrowserSubscriber(topic, null);
  }
  
  public TopicSubscriber createBrowserSubscriber(Topic topic, String messageSelector) 
    throws JMSException {
    exceptionIfClosed();

    if (topic instanceof JNDITopicQueue) {
      ((JNDITopicQueue)topic).setType(JNDITopicQueue.OPEN3_TOPIC);
      ((JNDITopicQueue)topic).setInstanceNum(
        ((ConnectionMessageHandler)getConnection()).getInstanceNum());        
    }

    if (Open3Error.isLevelEnabled(5, 4)) {
      _err.logMessage(5, 4, 
                      "createBrowserSubscriber()",
                      "topic = " + topic + ", msgSelector = " + messageSelector);
    }
    // Browser subscribers never use noLocal or a durable name; only the selector is passed
    // through.
    TopicSubscriberImpl consumer 
      = new TopicSubscriberImpl(this, topic, messageSelector, false, null, 
                                1);
    consumer.setConsumerID(registerConsumer(consumer));
    return consumer;
  }

  public TopicSubscriber createMonitorSubscriber(Topic topic) 
    throws JMSException {
    exceptionIfClosed();

    if (topic instanceof JNDITopicQueue) {
      ((JNDITopicQueue)topic).setType(JNDITopicQueue.OPEN3_TOPIC);
      ((JNDITopicQueue)topic).setInstanceNum(
        ((ConnectionMessageHandler)getConnection()).getInstanceNum());        
    }

    if (Open3Error.isLevelEnabled(5, 4)) {
      _err.logMessage(5, 4, 
                      "createMonitorSubscriber()",
                      "topic = " + topic);
    }
    // Monitor subscribers take no selector, no noLocal and no durable name.
    TopicSubscriberImpl consumer 
      = new TopicSubscriberImpl(this, topic, null, false, null, 
                                4);
    consumer.setConsumerID(registerConsumer(consumer));
    return consumer;
  } 
 
}
