/*
 * A connection that creates topic sessions, each registered with the connection and then run on
 * its own thread. The two connection-consumer methods log a warning and call useConnection but
 * create no consumer.
 */
package org.pelrenor.jms.topic;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ClientConfig;

public class TopicConnectionImpl 
  extends ConnectionImpl 
  implements TopicConnection {
  public TopicConnectionImpl(String username, String password, String connectionStr, ClientConfig clientConfig)
    throws JMSException {
    super(username, password, connectionStr, clientConfig);
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException {
    Open3Error.logMessage(5, 4, 
                          "TopicConnectionImpl", "createTopicSession()", 
                          "transacted = " + transacted + ", " 
                          + "ackMode = " + acknowledgeMode);
    // useConnection runs first, so if it throws, no session is registered and no thread is
    // started.
    useConnection();
    TopicSessionImpl session = new TopicSessionImpl(this, transacted, acknowledgeMode);
    // The ID must be set before the thread starts, since the thread name below reads it.
    session.setSessionID(registerSession(session));
    // The session is itself a Runnable and runs on this new thread, so the caller gets back a
    // session that is already running.
    new Thread(session, "topicSession [" + session.getSessionID() + "]").start();
    return session;
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, 
                                                            String subscriptionName, 
                                                            String msgSelector,
                                                            ServerSessionPool sessionPool, 
                                                            int maxMessages)
    throws JMSException {
    Open3Error.logMessage(3, 4, 
                          "TopicConnectionImpl", "createDurableConnectionConsumer()", 
                          "connection consumer not yet implemented");
    useConnection();
    return null;
  }
  
  public ConnectionConsumer createConnectionConsumer(Topic topic, 
                                                     String msgSelector,
                                                     ServerSessionPool sessionPool, 
                                                     int maxMessages)
    throws JMSException {
    Open3Error.logMessage(3, 4, 
                          "TopicConnectionImpl", "createConnectionConsumer()", 
                          "connection consumer not yet implemented");
    // useConnection still runs on this path before the exception is thrown.
    useConnection();
    // connection consumers are not supported
    throw new javax.jms.IllegalStateException("Connection consumer not yet implemented.");
  }
}
