/*
 * A temporary topic tied to the connection that created it, whose deletion is a request/response
 * exchange with the server. delete() sends the request through the connection and then polls two
 * fields while holding this object's lock. notifyDeleteResponse, called when the server's reply
 * arrives, fills those fields in. The constructors differ only in how the underlying topic
 * destination is built, and each keeps the connection for the later delete.
 */
package org.pelrenor.jms.topic;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.jms.base.ConnectionMessageHandler;
import org.pelrenor.jmsx.Director;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;

public class TemporaryTopicImpl extends TopicImpl implements TemporaryTopic {
  private ConnectionImpl _connection = null;
  /**
   * Set only by a null (success) reply in notifyDeleteResponse; once true, any later delete call
   * returns at once.
   */
  private boolean        _deleted = false;
  private JMSException   _deleteException = null;

  public TemporaryTopicImpl(ConnectionImpl connection, 
                            String name, 
                            String namespace) {
    super(name, namespace, 
          ((ConnectionMessageHandler)connection).getInstanceNum());
    _connection = connection;
  }

  public TemporaryTopicImpl(ConnectionImpl connection, 
                            String name,
                            String namespace,
                            Open3GUID guid) {
    super(name, namespace, 
          ((ConnectionMessageHandler)connection).getInstanceNum(), guid);
    _connection = connection;
  }

  public TemporaryTopicImpl(ConnectionImpl connection, 
                            String name,
                            String namespace,
                            Open3GUID guid,
                            Director director) {
    super(name, namespace, 
          ((ConnectionMessageHandler)connection).getInstanceNum(), guid, director);
    _connection = connection;
  }

  public TemporaryTopicImpl(ConnectionImpl connection, 
                            XSTPDestination destination) {
    super(destination);
    _connection = connection;
  }

  public void delete()
    throws JMSException {
    synchronized (this) {
      if (_deleted) {
        return;
      }

      // Clears any refusal left from an earlier attempt, so the loop below reacts only to the
      // reply to this request.
      _deleteException = null;
      _connection.deleteTemporaryDestination(this);

      // wait for delete to happen OR time-out
      int msecs = _connection.getResponseTimelimit() * 1000;
      int intervalMsecs = 100;
      // The loop polls every 100 ms: a 5-second response limit gives 5000 / 100 = 50 checks. A
      // limit of 0 gives no checks and an immediate timeout.
      int maxIntervals = msecs/intervalMsecs;

      for (int i=0; i<maxIntervals; i++) {
        if (_deleted) { 
          return; 
        } else if (_deleteException != null) {
          // the server refused the delete
          throw _deleteException;
        } else {
          // else block for a while and then loop
          try {
            Thread.sleep(intervalMsecs);
          } catch (Exception e) { };
        }
      }

      throw new JMSException("Timeout waiting for response from server");
    }
  }

  /**
   * A null argument marks success; a non-null one is rethrown by the waiting delete.
   */
  public void notifyDeleteResponse(JMSException e) {  
    _deleteException = e;
    if (e == null) {
      // it's been deleted
      _deleted = true;
    }
  }
}
