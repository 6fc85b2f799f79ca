/*
 * A JMS topic destination held as a name and a namespace, plus the local instance number, GUID or
 * director when given, all stored in the DestinationImpl base with the topic type. Its public
 * topic name joins name and namespace with a separator, and setTopicName splits such a string back
 * into the two parts.
 */
package org.pelrenor.jms.topic;

import javax.jms.JMSException;
import javax.jms.Topic;

import org.pelrenor.jms.base.DestinationImpl;
import org.pelrenor.jmsx.Director;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;

public class TopicImpl 
  extends DestinationImpl 
  implements Topic {
  public TopicImpl(String name, String namespace) {
    setName(name);
    setNamespace(namespace);
    setType(OPEN3_TOPIC);
  }

  public TopicImpl(String name, String namespace, int instanceNumber) {
    super.setDestination(name, namespace, instanceNumber, OPEN3_TOPIC);
  }

  public TopicImpl(String name,
                   String namespace,
                   int instanceNumber,
                   Open3GUID guid) {
    super.setDestination(name, namespace, instanceNumber, OPEN3_TOPIC, guid);
  }

  public TopicImpl(String name,
                   String namespace,
                   int instanceNumber,
                   Open3GUID guid,
                   Director director) {
    super.setDestination(name, namespace, instanceNumber, 
                         OPEN3_TOPIC, guid, director);
  }

  public TopicImpl(XSTPDestination destination) {
    // Temporary-topic destinations are accepted too, so TemporaryTopicImpl can reuse this
    // constructor.
    if (destination == null) {
      throw new NullPointerException("destination cannot be null");
    } else if (destination.getType() != XSTPDestination.IDX_DT_TOPIC &&  
               destination.getType() != XSTPDestination.IDX_DT_TEMP_TOPIC) {
      // only topic and temporary topic destinations are accepted
      throw new IllegalArgumentException("destination must be of type TOPIC");
    } 
    super.setDestination(destination);  
  }

  public final String getTopicName() 
    throws JMSException {
    return (getName() + _destinationNameSeparator 
            + getNamespace());
  }
  
  public final void setTopicName(String topicName, char separator) 
    throws JMSException {
    // The separator is stored before the check, so it changes even when the name is then rejected.
    _destinationNameSeparator = separator;

    // Splits at the first separator: with '.', "a.b.c" gives name "a" and namespace "b.c", and
    // "a." gives an empty namespace.
    int index = topicName.indexOf(_destinationNameSeparator);
    if (index == -1) {
      throw new JMSException("Illegal name supplied");
    } else {
      setName(topicName.substring(0, index));
      setNamespace(topicName.substring(index+1, topicName.length()));
    }
  }

  public String toString() {
    return super.toString();
  }
}
