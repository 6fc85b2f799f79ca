package org.pelrenor.jms.base;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.pelrenor.jmsx.Director;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * A destination that acts as both a Queue and a Topic, used as a proxy object for JNDI.
 */

public class JNDITopicQueue extends DestinationImpl implements Queue, Topic {

  /**
   * @param name The name of the destination
   * @param namespace The namespace of the destination
   */
  public JNDITopicQueue(String name, String namespace) {
    // The type is left at its initial value until a queue or topic name method sets it.
    setName(name);
    setNamespace(namespace);
  }


  /**
   * @param name The name of the destination
   * @param namespace The namespace of the destination
   * @param ident The pre-generated GUID for this destination
   */
  public JNDITopicQueue(String name, String namespace, Open3GUID ident) {
    setName(name);
    setNamespace(namespace);
    setGUID(ident);
  }


  /**
   * @param name The name of the destination
   * @param namespace The namespace of the destination
   * @param ident The pre-generated GUID for this destination
   * @param dir The Director information for this destination
   */
  public JNDITopicQueue(String name, String namespace, Open3GUID ident, Director dir) {
    setName(name);
    setNamespace(namespace);
    setGUID(ident);
    setDirector(dir);
  }


  /**
   * Create an object that uses the given XSTPDestination reference.
   *
   * @param dest The Destination to place into this one
   */
  public JNDITopicQueue(XSTPDestination dest) {
    if (dest == null) {
      throw new NullPointerException("destination cannot be null");
    }

    // The XSTPDestination given is used by reference, not copied.
    setDestination(dest);
  }


  /**
   * Queue:Get the name of this queue.
   * The queue name is vendor specific.
   *
   */
  public final String getQueueName()
    throws JMSException {

    // 2 = queue
    setType(OPEN3_QUEUE);
    // Reading the name also marks this object as a queue. Calling getTopicName afterward switches
    // it back to a topic. Example: name "orders" and namespace "shop" give "orders@shop".
    return getName() + _destinationNameSeparator + getNamespace();
  }


  /**
   * Queue: Set the destination name for a Queue
   *
   * @param name The destination name
   */
  public final void setQueueName(String name, char nameSeparator)
    throws JMSException {

    setType(OPEN3_QUEUE);

      // The new separator is kept even when the name then proves illegal and an exception is
      // thrown.
      _destinationNameSeparator = nameSeparator;

      // Obtain the separator index
      int index = name.indexOf(_destinationNameSeparator);
      // The split is at the first separator, so "a@b@c" gives name "a" and namespace "b@c". A null
      // name throws NullPointerException.
      if(index == -1)
      {
        throw new JMSException("Illegal name supplied");

      } else
      {
        // Grab the name
        setName(name.substring(0, index));

        // Grab the namespace from the index to the end
        setNamespace(name.substring((index + 1), name.length()));
      }

  }


  /**
   * Topic: Gets the name of this topic.
   *
   */
  public final String getTopicName()
    throws JMSException {

    // 1 = topic
    setType(OPEN3_TOPIC);
    // Reading the name also marks this object as a topic. A previous queue marking is overwritten.
    return getName() + _destinationNameSeparator + getNamespace();
  }


  /**
   * Topic: Set the destination name for a Topic
   *
   * @param name The destination name
   */
  public final void setTopicName(String name, char nameSeparator)
    throws JMSException {

    setType(OPEN3_TOPIC);

      // Stored before validation, so a failed call still changes the separator used by the
      // getters.
      _destinationNameSeparator = nameSeparator;


      // Obtain the separator index
      int index = name.indexOf(_destinationNameSeparator);
      if(index == -1)
      {
        throw new JMSException("Illegal name supplied");

      } else
      {
        // Grab the name
        setName(name.substring(0, index));

        // Grab the namespace from the index to the end
        setNamespace(name.substring((index + 1), name.length()));
      }

  }

  public String toString()
  {
    return super.toString();
  }

}
