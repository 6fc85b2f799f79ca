package org.pelrenor.jms.base;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * This class contains all monitor-related factory methods in one
 * location. Each monitor gets its own session, created on the
 * connection passed in.
 */
public class MonitorFactory {
  /**
   * Private constructor - not meant for public use.
   */
  private MonitorFactory() {
    // nothing to do
  }

  /**
   * Creates a "Director" monitor to monitor director
   * queue events.
   *
   * @param   conn  connection to create the monitor with
   * @return        MessageConsumer object of the monitor, to
   *                call receive() on to get messages from
   *                the monitor
   */
  public static MessageConsumer createDirectorMonitor(Connection conn)
      throws JMSException {
    // Validate input parameters
    if ((conn instanceof ConnectionImpl) == false) {
      // A null connection also fails this instanceof test and gets the same error.
      throw new JMSException("Connection must be an open3 connection object");
    }

    SessionImpl sess = null;
    try {
      // Create a nested session for the monitor, then register the
      // monitor consumer with it.
      sess = createMonitorSession((ConnectionImpl)conn);
      // A placeholder JNDITopicQueue satisfies the consumer's non-null destination rule.
      MessageConsumerImpl mci = new MessageConsumerImpl(
          sess, new JNDITopicQueue(null, null), null, 3);

      // The ID from the session registration is given to the consumer, so that receive and close
      // use the registered ID.
      mci.setConsumerID(sess.registerConsumer(mci));
      return mci;
    } catch (JMSException e) {
      // If createMonitorSession itself threw, sess is still null. The resulting
      // NullPointerException is swallowed, and the original exception is rethrown.
      try { sess.close(); } catch (Exception e2) {}
      throw e;
    } catch (Exception ex) {
      try { sess.close(); } catch (Exception e2) {}
      throw new JMSException("Could not create director monitor");
    }
  }

  /**
   * Create a message monitor on the destination specified,
   * without a message selector.
   *
   * @param   ct    connection object for the monitor
   * @param   queue destination of the monitor
   * @return        MessageConsumer for the consumer that is
   *                monitoring the destination specified, to call
   *                receive() on to get messages from.
   */
  public static MessageConsumer createMessageMonitor(Connection ct,
      Queue queue) throws JMSException {
    return createMessageMonitor(ct, queue, null);
  }

  /**
   * Create a message monitor on the destination
   * specified with the specified selector.
   *
   * @param   ct    connection object for the monitor
   * @param   queue destination of the monitor
   * @param   selector message selector
   * @return        MessageConsumer for the consumer that is
   *                monitoring the destination specified, to call
   *                receive() on to get messages from.
   */
  public static MessageConsumer createMessageMonitor(Connection ct,
      Queue queue, String selector) throws JMSException {

    // Validate input parameters
    if ((ct instanceof ConnectionImpl) == false) {
      throw new JMSException("Connection must be an open3 connection object");
    }

    // The monitor session is created for this one consumer. On any failure it is closed, so no
    // session thread is left behind.
    SessionImpl sess = null;
    try {
      // If the destination is a JNDITopicQueue object, make it of
      // type "queue" and associate it with its connection instance.
      if (queue instanceof JNDITopicQueue) {
        ((JNDITopicQueue)queue).setType(JNDITopicQueue.OPEN3_QUEUE);
        ((JNDITopicQueue)queue).setInstanceNum(((ConnectionImpl)ct).getInstanceNum());
      }

      // Create a nested session for the monitor, then register the
      // monitor consumer with it.
      sess = createMonitorSession((ConnectionImpl)ct);
      MessageConsumerImpl mci =
          new MessageConsumerImpl(sess, queue, selector, 1);
      mci.setConsumerID(sess.registerConsumer(mci));
      return mci;
    } catch (JMSException e) {
      try { sess.close(); } catch (Exception e2) {}
      throw e;
    } catch (Exception ex) {
      try { sess.close(); } catch (Exception e2) {}
      throw new JMSException("Could not create message monitor");
    }
  }

  /**
   * Create a registration monitor on the registration queue.
   *
   * @param   ct    connection object for the monitor
   * @param   reg   queue of the monitor
   * @return        MessageConsumer for the consumer that is
   *                monitoring the queue specified, to call
   *                receive() on to get messages from.
   */
  public static MessageConsumer createQueueRegistrationMonitor(
      Connection ct, Queue reg) throws JMSException {

    // Validate input parameters
    if ((ct instanceof ConnectionImpl) == false) {
      throw new JMSException("Connection must be an open3 connection object");
    }

    SessionImpl sess = null;
    try {
      // If the destination is a JNDITopicQueue object, make it of
      // type "queue" and associate it with its connection instance.
      if (reg instanceof JNDITopicQueue) {
        ((JNDITopicQueue)reg).setType(JNDITopicQueue.OPEN3_QUEUE);
        ((JNDITopicQueue)reg).setInstanceNum(((ConnectionImpl)ct).getInstanceNum());
      }

      // Create a nested session for the monitor, then register the
      // monitor consumer with it.
      sess = createMonitorSession((ConnectionImpl)ct);
      MessageConsumerImpl mci =
          new MessageConsumerImpl(sess, reg, null, 4);
      mci.setConsumerID(sess.registerConsumer(mci));

      return mci;
    } catch (JMSException e) {
      try { sess.close(); } catch (Exception e2) {}
      throw e;
    } catch (Exception ex) {
      try { sess.close(); } catch (Exception e2) {}
      throw new JMSException("Could not create director monitor");
    }
  }

  /**
   * Creates a "Registration" monitor on the topic specified.
   * This method functions almost identically to the queue
   * version.
   *
   * @param   conn  connection to create the monitor with
   * @param   reg   topic of the monitor
   * @return        MessageConsumer object of the monitor, to
   *                call receive() on to get messages from
   *                the monitor
   */
  public static MessageConsumer createTopicRegistrationMonitor(Connection conn,
      Topic reg) throws JMSException {
    // Validate input parameters
    if ((conn instanceof ConnectionImpl) == false) {
      throw new JMSException("Connection must be an open3 connection object");
    }

    SessionImpl sess = null;
    try {
      // If the destination is a JNDITopicQueue object, make it of
      // type "topic" and associate it with its connection instance.
      if (reg instanceof JNDITopicQueue) {
        ((JNDITopicQueue)reg).setType(JNDITopicQueue.OPEN3_TOPIC);
        ((JNDITopicQueue)reg).setInstanceNum(((ConnectionImpl)conn).getInstanceNum());
      }

      // Create a nested session for the monitor, then register the
      // monitor consumer with it.
      sess = createMonitorSession((ConnectionImpl)conn);
      MessageConsumerImpl mci = new MessageConsumerImpl(
          sess, reg, null, 4);

      mci.setConsumerID(sess.registerConsumer(mci));
      return mci;
    } catch (JMSException e) {
      try { sess.close(); } catch (Exception e2) {}
      throw e;
    } catch (Exception ex) {
      try { sess.close(); } catch (Exception e2) {}
      throw new JMSException("Could not create director monitor");
    }
  }

  /**
   * Create a session object for a monitor thread.
   *
   * <p>This is a private method used by all monitor factory
   * methods to reduce code duplication.
   *
   * @param   conn  connection to create the thread on
   * @return        SessionImpl object created
   * @throws        JMSException on errors
   */
  private static SessionImpl createMonitorSession(ConnectionImpl conn)
      throws JMSException {
    // Create a nested session for the monitor, then register
    // the session with the connection.
    SessionImpl sess = null;
    try {
      // The connection is used before the session is built. A failure here leaves sess null, so
      // the close in the catch does nothing.
      conn.useConnection();

      sess = new SessionImpl(conn, false, SessionMessageHandler.NO_ACKNOWLEDGE);
      // The session is given the ID returned by its connection registration before its thread
      // starts. The ID is used in the thread name.
      sess.setSessionID(conn.registerSession(sess));

      // Create and start a thread for the session.
      new Thread(sess, "session [" + sess.getSessionID() + "]").start();
      return sess;
    } catch (JMSException e) {
      try { sess.close(); } catch (Exception e2) {}
      throw e;
    } catch (Exception ex) {
      // Any non-JMS failure, including a failed thread start, closes the partly built session and
      // is reported as a JMSException without a linked cause.
      try { sess.close(); } catch (Exception e2) {}
      throw new JMSException("Could not monitor session object");
    }
  }
}
