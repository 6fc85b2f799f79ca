package examples;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * This example receives text messages from a topic and publishes a reply
 * to the reply-to topic of each message.
 */
public class TopicReply extends TestContainer {

    //----------------------------------------------------------------------
    //  C L A S S   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** The default connection factory name */
    public static final String TCF_NAME = "TopicConnectionFactory";

    /** The default topic name */
    public static final String TOPIC = "topic1@test";

    /** Optimum time to wait for a message */
    public static final int WAIT_TIME = 30 * 1000;

    //----------------------------------------------------------------------
    //  I N S T A N C E   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** Global topic connection factory class attribute */
    private TopicConnectionFactory _tcf = null;

    /** Global topic class attribute */
    private Topic _topic = null;

    //----------------------------------------------------------------------
    //  C L A S S   M E T H O D   S E C T I O N
    //----------------------------------------------------------------------

    static
    {
        _className = "examples.TopicReply";
    }

    /**
     * This method allows the overriding class to specify the default topic name being used.
     *
     * @return The default topic name being used
     */
    public String getDestinationName() 
    {
        return TOPIC;
    }

    /**
     * This method allows the overriding class to specify the default connection factory
     * name being used.
     *
     * @return The default connection factory that is being used
     */
    public String getConnectionFactoryName() 
    {
        return TCF_NAME;
    }

    /**
     * Initialization for this topic example.  This method converts to the
     * appropriate topic specific classes.
     */
    public void init()
    {
        super.init();
        try 
        {
            if (_verbose) 
                System.out.println("Converting factory and destination to topic specific");
            _tcf = (TopicConnectionFactory) _connFact;
            _topic = (Topic) _dest;
        } 
        catch (Exception ex) 
        {
            System.out.println("Could not obtain topic specific references in init");
            System.exit(-1);
        }
    }

    /**
     * This method contains the actual logic for running the test.
     */
    public void run() 
    {
        TopicConnection tc = null;
        TopicSession s = null;
        MessageConsumer mc = null;
        TopicPublisher p = null;

        // obtain the connection
        try
        {
            if (_verbose)
                System.out.println("Getting connection from factory");
            tc = _tcf.createTopicConnection();
        } 
        catch (Exception ex) 
        {
            System.out.println("Connection object could not be obtained: " + ex.getMessage());
            System.exit(-1);
        }

        // obtain the session, subscriber and publisher
        try 
        {
            if (_verbose)
                System.out.println("Getting session from connection");
            s = tc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);

            if (_verbose)
                System.out.println("Getting subscriber from session");
            // create the subscriber for the topic
            mc = s.createSubscriber(_topic);

            if (_verbose)
                System.out.println("Getting publisher from session");
            // The publisher is created without a default topic, so each publish must name its
            // destination. Here that is the reply-to topic of the message.
            p = s.createPublisher(null);
        } 
        catch (Exception ex) 
        {
            System.out.println("Session/subscriber/publisher could not be obtained: " + ex.getMessage());

            // try to close connection
            try { tc.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // start the connection
        try 
        {
            if (_verbose)
                System.out.println("Starting connection");
            // start the connection 
            tc.start();
        } 
        catch (Exception ex) 
        {
            System.out.println("Connection could not be started: " + ex.getMessage());
            // try to close connection
            try { tc.close(); } catch (Exception ce) {}
            System.exit(-1);
        }    

        // Wait for messages from the producer and reply data is contained in the
        // message
        long count = 0;
        System.out.println("Receiving messages");
        while (true) 
        {
            try 
            {
                // A timeout returns null and the loop just waits again. Only thrown exceptions end
                // the program.
                Message msg = mc.receive(WAIT_TIME);
                if (msg != null) {
                    // increment message count
                    ++count;

                    if (msg instanceof TextMessage) 
                    {
                        String key = ((TextMessage)msg).getText();
                        String response = "The data ["+key+"] has been received";

                        if (_verbose)
                            System.out.println(response);

                        // obtain the message reply destination; only topics are answered
                        Destination d = msg.getJMSReplyTo();
                        // A reply-to address that is a queue or another kind of destination is
                        // ignored. The "instanceof" test also rules out null, so the extra null
                        // test is only explicit.
                        if (d != null && d instanceof Topic) 
                        {
                            // create a TextMessage
                            TextMessage textMessage = s.createTextMessage(response);
                            // A failed reply is reported and skipped rather than treated as fatal,
                            // so the responder keeps serving later messages.
                            try 
                            {
                                p.publish((Topic)d,textMessage);
                            } 
                            catch (Exception ex) 
                            {
                                System.out.println("Could not respond to message: " + ex.getMessage());
                            }
                        } 
                        else 
                        {
                            if (_verbose)
                                System.out.println("Message has no replyTo - or - invalid replyTo");
                        }
                    } 
                    else 
                    {
                        if (_verbose)
                            System.out.println("Unexpected message type received: " + msg.getClass().getName());
                    }
                }
            } 
            catch (Exception ex)
            {
                System.out.println("Receive error on message #" + count + ": "  + ex.getMessage());

                // try to close connection
                try { tc.close(); } catch (Exception ce) {}
                System.exit(-1);
            }
        }
    }
} // END -- class TopicReply
