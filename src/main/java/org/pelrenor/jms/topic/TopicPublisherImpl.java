/*
 * A topic publisher whose optional default topic, fixed at construction, decides which publish
 * overloads may be used. With a default topic only the overloads without a topic argument work.
 * Without one only the overloads taking a topic work, and calling the wrong kind throws
 * IllegalStateException. Each overload first rejects a closed producer, then passes the message to
 * the base send.
 */
package org.pelrenor.jms.topic;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import org.pelrenor.jms.base.MessageProducerImpl;
import org.pelrenor.jms.base.SessionImpl;

public class TopicPublisherImpl extends MessageProducerImpl
  implements TopicPublisher {

  /**
   * Null means no default topic; it is never changed after construction.
   */
  private Topic _topic;

  public TopicPublisherImpl(SessionImpl session)
    throws JMSException {
    // Creates a publisher with no default topic, usable only through publish(Topic, ...).
    this(session, null);
  }
  
  public TopicPublisherImpl(SessionImpl session, Topic topic)
    throws JMSException {
    super(session);

    // could be null
    _topic = topic;
  }

  public final Topic getTopic()
    throws JMSException {
    return _topic;
  }

  public void publish(Message message, int deliveryMode, 
                      int priority, long timeToLive) 
    throws JMSException {
    // The closed check comes first, so a closed producer reports being closed whatever its topic.
    if (getState() == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    } else if (_topic == null) {
      throw new javax.jms.IllegalStateException("Unsupported Operation " + 
                                                "- default topic is not defined");
    }
    super.send(_topic, message, deliveryMode, priority, timeToLive);
  }
  
  public void publish(Message message) 
    throws JMSException {
    if (getState() == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    } else if (_topic == null) {
      throw new javax.jms.IllegalStateException("Unsupported Operation " + 
                                                "- default topic is not defined");
    }
    super.send(_topic, message);
  }
  
  public void publish(Topic topic, Message message) 
    throws JMSException {
    if (getState() == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    } else if (_topic != null) {
      throw new javax.jms.IllegalStateException("Unsupported Operation " +
                                                "- default topic has been defined");
    }
    super.send(topic, message);
  }
  
  public void publish(Topic topic, Message message, int deliveryMode, 
                      int priority, long timeToLive) 
    throws JMSException {
    if (getState() == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    } else if (_topic != null) {
      throw new javax.jms.IllegalStateException("Unsupported Operation " + 
                                                "- default topic has been defined");
    }
    super.send(topic, message, deliveryMode, priority, timeToLive);
  }
}
