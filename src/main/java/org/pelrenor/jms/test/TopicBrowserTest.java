package org.pelrenor.jms.test;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;
import org.pelrenor.jms.topic.TopicSessionImpl;
import org.pelrenor.jmsx.BrowserMessage;

public class TopicBrowserTest {
    
    /**
     * Constructor for TopicBrowserTest.
     *
     */
    public TopicBrowserTest() {
        super();
    }
    
    
    public void doSomething() throws Exception {
        TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
        TopicImpl topic = new TopicImpl("stock", "test");
        // Setup the JMS messaging
        TopicConnection topicConnection = null;
        TopicSessionImpl session = null;
        MessageConsumer bs = null;
        
        try {
            topicConnection = factory.createTopicConnection();
            // The acknowledge mode is NO_ACKNOWLEDGE rather than a Session constant. The cast requires the
            // factory's sessions to be TopicSessionImpl, because createBrowserSubscriber is not
            // part of the javax.jms interfaces.
            session = ((TopicSessionImpl)topicConnection.createTopicSession(false, TopicSessionImpl.NO_ACKNOWLEDGE));
            bs = (MessageConsumer)session.createBrowserSubscriber(topic);
            bs.setMessageListener(new MessageListener() {
                public void onMessage(Message m) {
                    // Does the message mark the addition of a uid to the list,
                    // or does it mark the removal of one from the list?
                    try {
                        // A BrowserMessage signals a removal and carries only a key. Any other
                        // message is taken as an addition and cast to MessageImpl, so a different
                        // message class fails the cast and lands in the catch below.
                        if (m instanceof BrowserMessage) {
                            System.out.println("Removing message: "
                                    + ((BrowserMessage)m).getKey());
                        }
                        else {
                            System.out.println("Adding message: "
                                    + ((MessageImpl)m).getMessageID());
                        }
                    } catch (Exception ex) {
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
        new TopicBrowserTest().doSomething();
    }
    

}
