package org.pelrenor.jms.base;

import java.io.Serializable;

import javax.jms.Destination;

import org.pelrenor.jms.queue.QueueImpl;
import org.pelrenor.jms.topic.TopicImpl;
import org.pelrenor.jmsx.Director;
import org.pelrenor.jmsx.base.DirectorImpl;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPDirector;

/**
 * Wraps an XSTPDestination. Every getter and setter delegates to the current _dest, so replacing
 * it swaps the whole state at once.
 */
public abstract class DestinationImpl implements Destination, org.pelrenor.jmsx.Destination, Serializable {

  private XSTPDestination _dest = new XSTPDestination();
  /**
   * Separator placed between name and namespace in the queue and topic names.
   */
  protected char _destinationNameSeparator = '@';


  /**
   * Sets the destination information about this object
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public void setDestination(String name, String namespace, int instanceNum, int type) {
    setDestination(name, namespace, instanceNum, type, null, null);
  }


  /**
   * Sets the destination information about this object, including the GUID value
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public void setDestination(String name, String namespace, int instanceNum, int type, Open3GUID ident) {
    setDestination(name, namespace, instanceNum, type, ident, null);
  }


  /**
   * Sets the destination information about this object, including the Director and GUID values
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public void setDestination(String name, String namespace, int instanceNum, int type, Open3GUID ident, Director dir) {
    // Assigned in this order. setType throws for anything other than -1, 1 or 2, and in that case
    // name, namespace and instance have already been changed.
    setName(name);
    setNamespace(namespace);
    setInstanceNum(instanceNum);
    setType(type);
    setGUID(ident);
    setDirector(dir);
  }


  public void setDestination(XSTPDestination in) {
    // Keeps the reference given rather than a copy, so later changes to it are seen here. A null
    // here makes the getters throw; setXSTPDestination handles null instead.
    _dest = in;
  }


  /**
   * Create a Destination object based on the given information
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public static Destination createDestination(String name, String namespace, int instanceNum, int type) {
    return createDestination(name, namespace, instanceNum, type, null, null);
  }


  /**
   * Create a Destination object based on the given information, including the GUID
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public static Destination createDestination(String name, String namespace, int instanceNum, int type, Open3GUID ident) {
    return createDestination(name, namespace, instanceNum, type, ident, null);
  }


  /**
   * Create a Destination object based on the given information, including the GUID and Director
   *
   * @param name Name of the destination
   * @param namespace Namespace of the destination
   * @param instanceNum Instance number of the destination (XSTP)
   * @param type The type of destination (XSTP)
   */
  public static Destination createDestination(String name, String namespace, int instanceNum, int type, Open3GUID ident, Director dir) {
    // Obtain the Destination reference based on the type (1 = topic, 2 = queue)
    Destination retVal = null;
    // Only 1 (topic) and 2 (queue) are accepted here. Any other value throws
    // IllegalArgumentException.
    switch (type) {
      case OPEN3_TOPIC:
        retVal = new TopicImpl(name, namespace, instanceNum, ident, dir);
        break;
      case OPEN3_QUEUE:
        retVal = new QueueImpl(name, namespace, instanceNum, ident, dir);
        break;
      default:
        throw new IllegalArgumentException("Invalid Identifier - illegal type");
    }

    return retVal;
  }


  /**
   * Create a destination from an XSTPDestination - this will automatically reference a Topic or Queue
   * depending on the type specified
   *
   * @param dest The destination to be represented
   */
  public static Destination createDestination(XSTPDestination dest) {
    // Obtain the Destination reference based on the type
    Destination retVal = null;
    // Types 3 and 4 map to topic and queue as well. Type 5 is a durable subscription and has no
    // Destination form.
    switch (dest.getType()) {
      case XSTPDestination.IDX_DT_TOPIC:
      case XSTPDestination.IDX_DT_TEMP_TOPIC:
        retVal = new TopicImpl(dest);
        break;
      case XSTPDestination.IDX_DT_QUEUE:
      case XSTPDestination.IDX_DT_TEMP_QUEUE:
        retVal = new QueueImpl(dest);
        break;
      case XSTPDestination.IDX_DT_DURABLE:
        throw new IllegalArgumentException("Can't obtain Destination reference for durable subscription");
      default:
        throw new IllegalArgumentException("Invalid Identifier - illegal type: " + dest.getType());
    }

    return retVal;
  }


  /**
   * Replaces the destination with a new XSTPDestination
   */
  public void clearAll() {
    _dest = new XSTPDestination();
  }


  /**
   * Return the name of the represented Destination
   */
  public String getName() {
    return _dest.getName();
  }


  /**
   * Return the namespace of the represented Destination
   */
  public String getNamespace() {
    return _dest.getNamespace();
  }


  /**
   * Return the instance number of the represented Destination
   */
  public int getInstanceNum() {
    return _dest.getInstance();
  }


  /**
   * Return the type of the represented Destination
   */
  public int getType() {
    return _dest.getType();
  }


  /**
   * Return the GUID of the represented Destination
   */
  public Open3GUID getGUID() {
    return _dest.getGUID();
  }


  /**
   * Return the Director information of the represented Destination
   */
  public Director getDirector() {
    Director retVal = null;

    // A new DirectorImpl wrapper is built on every call, so two calls return distinct objects.
    XSTPDirector dir = _dest.getDirector();
    if (dir != null) {
      retVal = new DirectorImpl(dir);
    }

    return retVal;
  }


  /**
   * Retrieve the XSTPDestination from the Destination
   */
  public XSTPDestination getXSTPDestination() {
    return _dest;
  }


  /**
   * Set the name of the represented Destination
   */
  public void setName(String in) {
      _dest.setName(in);
  }


  /**
   * Set the namespace of the represented Destination
   */
  public void setNamespace(String in) {
    _dest.setNamespace(in);
  }


  /**
   * Set the instance number of the represented Destination
   */
  public void setInstanceNum(int in) {
    _dest.setInstance(in);
  }


  /**
   * Set the type of the represented Destination (only -1, 1 and 2 are accepted)
   */
  public void setType(int in) {
    // This setter rejects types 3, 4 and 5 even though createDestination(XSTPDestination) accepts
    // 3 and 4.
    if ((in == -1) || (in == OPEN3_TOPIC) || (in == OPEN3_QUEUE)) {
      _dest.setType(in);
    }
    else {
      throw new IllegalArgumentException("Invalid type - " + in);
    }
  }


  /**
   * Set the GUID of the represented Destination
   */
  public void setGUID(Open3GUID in) {
    _dest.setGUID(in);
  }


  /**
   * Set the Director of the represented Destination
   */
  public void setDirector(Director in) {
    if (in == null) {
      // A null director clears the stored one rather than being ignored.
      _dest.setDirector(null);
    }
    else {
      _dest.setDirector(in.getXSTPDirector());
    }
  }


  /**
   * Set the XSTPDestination represented by the local copy
   */
  public void setXSTPDestination(XSTPDestination in) {
    if (in == null) {
      clearAll();
    }
    else {
      _dest = in;
    }
  }


  public String toString() {
    // Convert objects to text
    String director = null;
    String ident = null;
    // Null GUID and director print as "null".
    if (getDirector() != null) {
      director = getDirector().toString();
    }
    if (getGUID() != null) {
      ident = getGUID().toString();
    }


    return "Name: " + getName() + ", " +
      "Namespace: " + getNamespace() + ", "+
      "InstanceNum: " + getInstanceNum() + ", " +
      "Type: " + getType() + ", " +
      "GUID: " + ident + ", " +
      "Director: " + director;
  }
}
