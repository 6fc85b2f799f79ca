package org.pelrenor.jms.topic;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.pelrenor.jms.base.MessageConsumerImpl;
import org.pelrenor.jms.base.SessionImpl;

public class TopicSubscriberImpl 
  extends MessageConsumerImpl 
  implements TopicSubscriber {

  private boolean _noLocal;
  private String  _durableName;

  /**
   * A null name means a non-durable subscriber. consumerType passes unchanged to
   * MessageConsumerImpl.
   */
  public TopicSubscriberImpl(SessionImpl session, Topic topic, 
                             String messageSelector, boolean noLocal,
                             String name, int consumerType) {
    super(session, topic, messageSelector, consumerType);
    _noLocal = noLocal;
    _durableName = name;
  }

  //------------------------------------------------------------
  // TopicSubscriber
  //------------------------------------------------------------
  public Topic getTopic()
    throws JMSException {
    // The cast relies on the destination always being the Topic given to the constructor.
    return (Topic)getDestination();
  }

  public boolean getNoLocal()
    throws JMSException {
    // if noLocal = true, only messages sent by remote clients will be consumed
    // if false, both this client and remote clients will consume
    return _noLocal;
  }

  /**
   * Returns null for a subscriber that is not durable.
   */
  public String getDurableName()
    throws JMSException {
    return _durableName;
  }
}
