/*
 * Subscribes to the "stock"/"test" topic through a monitor subscriber and prints each registration
 * change it reports. doSomething creates the connection, then a session cast to the Open3-specific
 * TopicSessionImpl, then the subscriber. It attaches a listener and only then starts the
 * connection, so the listener is in place before delivery begins. The listener prints the client
 * for ADD_REGISTRATION and DELETE_REGISTRATION actions and reports any other action or message
 * type. Setup errors go to printStackTrace, and main makes one instance and calls doSomething
 * once.
 */
package org.pelrenor.jms.test;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;
import org.pelrenor.jms.topic.TopicSessionImpl;
import org.pelrenor.jmsx.MonitorMessage;

public class TopicMonitorTest {
    
    /**
     * Constructor for TopicMonitorTest.
     *
     */
    public TopicMonitorTest() {
        super();
    }
    
    
    public void doSomething() throws Exception {
        TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
        TopicImpl topic = new TopicImpl("stock", "test");
        // Setup the JMS messaging
        TopicConnection topicConnection = null;
        TopicSessionImpl session = null;
        MessageConsumer subscriber = null;
        
        try {
            topicConnection = factory.createTopicConnection();
            // The session is cast to TopicSessionImpl because createMonitorSubscriber is specific
            // to that class. The acknowledge mode is passed as NO_ACKNOWLEDGE.
            session = ((TopicSessionImpl)topicConnection.createTopicSession(false, TopicSessionImpl.NO_ACKNOWLEDGE));
            // The cast to MessageConsumer lets setMessageListener be called; it throws
            // ClassCastException if the returned object does not implement that interface.
            subscriber = (MessageConsumer)session.createMonitorSubscriber(topic);
            
            subscriber.setMessageListener(new MessageListener() {
                public void onMessage(Message m) {
                    // Does the message mark the addition of a registration,
                    // or does it mark the removal of one?
                    try {
                        if (m instanceof MonitorMessage) {
                            MonitorMessage monitorMessage = (MonitorMessage)m;
                            // An action that matches neither constant falls through to the
                            // "Unexpected action" branch below.
                            if (monitorMessage.getAction() == MonitorMessage.ADD_REGISTRATION) {
                                System.out.println("Adding reg  : "
                                        + monitorMessage.getClient());
                            }
                            else if (monitorMessage.getAction() == MonitorMessage.DELETE_REGISTRATION) {
                                System.out.println("Removing reg: "
                                        + monitorMessage.getClient());
                            }
                            else {
                                System.out.println("Unexpected action: "
                                        + monitorMessage.getAction());
                            }
                        }
                        else {
                            // A message that is not a MonitorMessage is reported rather than cast,
                            // so the cast above cannot fail.
                            System.out.println("Unexpected message type");
                        }
                    } catch (Exception ex) {
                        // Exceptions from reading the action or client are caught here, so they
                        // never propagate out of onMessage.
                        System.out.println("Problem reading message: " + ex);
                    }
                }
                
            });
            ((Connection)topicConnection).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    public static void main(String[] args) throws Exception {
        new TopicMonitorTest().doSomething();
    }
    
}
