package org.pelrenor.jms.test;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;

/**
 * This test uses the default Open3 connection factory class
 * <code>TopicConnectionFactoryImpl</code> to create a connection
 * to an Open3 node.
 * 
 * The program subscribes durably twice, 30 seconds apart, and
 * unsubscribes on the third pass.
 *
 */
public class TopicDurableReceive {
    private TopicConnection topicConnection = null;
    private TopicSession session = null;
    
    private int count = 0;

    // Constructor. Does the work.
    public TopicDurableReceive() throws Exception {
        TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
        TopicImpl topic = new TopicImpl("stock", "test");

        // Setup the JMS messaging
        MessageConsumer subscriber = null;
        try {
            // The client ID from the first pass is reused on every later connection. The durable
            // subscription "bob" is tied to it, so later passes resume and then remove that same
            // subscription.
            String clientID = null;
            // for each subscription...
            for (int idx = 0; idx < 3; idx++) {
                // if (not first time) then sleep a bit
                if (idx > 0) {
                    System.out.println("sleeping for 30 seconds");
                    try {
                        // The pause leaves the durable subscription with no active consumer, so
                        // messages published meanwhile can be held for the next pass. An interrupt
                        // simply cuts the wait short.
                        Thread.sleep(30000);
                    } catch (Exception ex) {
                    }
                }

                // OK now do everything again from scratch.
                topicConnection = factory.createTopicConnection();
                if (clientID != null) {
                    // reuse the client ID obtained from the first connection
                    topicConnection.setClientID(clientID);
                } else {
                    // the ID is auto assigned by the Open3 node when the
                    // connection is created, so get it for use in future
                    // connections and in unsubscribing...
                    clientID = topicConnection.getClientID();
                }

                // create the session
                session = topicConnection.createTopicSession(false,
                        Session.AUTO_ACKNOWLEDGE);

                // Passes 0 and 1 subscribe and wait for a message. Pass 2 only unsubscribes, and
                // it must use the same client ID and name.
                if (idx != 2) {
                    // we are going to unsubscribe and close on the third time
                    // through the loop. Until then, subscribe, set a listener,
                    // start and do stuff...
                    subscriber = session.createDurableSubscriber(topic, "bob");
                    // The count is reset before the listener is set and the connection started, so
                    // each pass waits for its own first message.
                    count = 0;
                    subscriber.setMessageListener(new MessageListener() {
                        public void onMessage(Message m) {
                            // Increment the count, for our waiting loop, and echo.
                            System.out.println("------------------" + count++
                                    + "------------------------");
                            System.out.println(m.getClass().getName());
                        }
                    });
                    topicConnection.start();

                    // wait for the message...
                    while (count == 0) {
                        // until one arrives...
                        System.out.println("waiting...");
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                    System.out.println("closing");
                    // Closing ends the subscriber without unsubscribing, so the durable
                    // subscription outlives the connection.
                    topicConnection.close();
                } else {
                    System.out.println("unsubscribing bob");
                    session.unsubscribe("bob");

                    System.out.println("closing");
                    topicConnection.close();
                }
            }
        } catch (Exception ex) {
            System.out.println("Receive crashed: " + ex);
        }
    }

    public static void main(String[] args) throws Exception {
        new TopicDurableReceive();
    }
}
