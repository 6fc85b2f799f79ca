package examples;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This example receives messages from a topic through a durable subscription.
 * <P>
 * After a configurable number of receive attempts the connection is closed and
 * the subscription is obtained again, so messages published while disconnected
 * are delivered on reconnect. The -r option removes the durable subscription.
 */
public class TopicDurableSubscribe extends TestContainer 
{

    //----------------------------------------------------------------------
    //  C L A S S   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** The default connection factory name */
    public static final String TCF_NAME = "TopicConnectionFactory";

    /** The default topic name */
    public static final String TOPIC = "topic1@test";

    /** Optimum time to wait for a message */
    public static final int WAIT_TIME = 30 * 1000;

    /** The durable subscription name */
    public static final String DURABLE = "durableTest";

    /** The default client id */
    public static final String CLIENTID = "71fba0000000eb.33daaf8c885cc0a8.145";

    //----------------------------------------------------------------------
    //  I N S T A N C E   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** Value of -d option specifing number of receive attempts before a disconnect */
    private int _disconnect = 10;

    /** Value of -r option specifying if the durable should be removed */
    private boolean _remove = false;

    /** Global topic connection factory class attribute */
    private TopicConnectionFactory _tcf = null;

    /** Global topic class attribute */
    private Topic _topic = null;

    /** Global topic connection class attribute */
    private TopicConnection _connection = null;

    /** Global topic session */
    private TopicSession _session = null;

    /** Global durable subscriber object */
    private TopicSubscriber _subscriber = null;

    //----------------------------------------------------------------------
    //  C L A S S   M E T H O D   S E C T I O N
    //----------------------------------------------------------------------

    static
    {
        // Registers this subclass's name in the inherited static field so the shared container can
        // report or start the right example.
        _className = "examples.TopicDurableSubscribe";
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
     * This method prints arguments specifically for this example.
     */
    public void printUsage() 
    {
        String usage =
            "Usage: " + getClass().getName() + " [-options]\n\n" +
            "where options include:\n" +
            "\t-f <config-file>    Configuration file to be used.\n" +
            "\t-n <config-name>    Client config name from the config file.\n" +
            "\t-p <parser>         The SAX2 parser to use.\n" +
            "\t-v                  Enable verbose output (disabled by default).\n" +
            "\t-d <discnct-count>  Number of message received before a disconnect.\n" +
            "\t-r                  Remove the durable subscription.\n" +
            "where the defaults are:\n" +
            "\t-f config.xml\n" +
            "\t-n standard\n" +
            "\t-p org.apache.crimson.parser.XMLReaderImpl\n" +
            "\t-d 10";
        System.out.println(usage);
    }

    /**
     * This method overrides the super class' parseArgs method and allows subclasses 
     * to handle parsing of options.
     *
     * @param argv The raw options that may contain disconnect count and remove options
     */
    public void parseArgs(String argv[])
    {
        // allow the base methods to parse options
        super.parseArgs(argv);

        // handle parsing command line arguments
        int i = 0;
        try 
        {
            // Every argument is scanned, including those the base class already consumed, so only
            // "-d" and "-r" are acted on here and the rest are skipped.
            for ( ; i < argv.length; i++) 
            {
                if (argv[i].equals("-d")) 
                {
                    // number of receive attempts before a disconnect
                    i++;
                    try 
                    {
                        // A value of zero or less means the receive loop body never runs, so each
                        // pass only connects and disconnects again.
                        _disconnect = Integer.valueOf(argv[i]).intValue();
                    } 
                    catch (Exception e) 
                    {
                        System.out.println("The -d option expects an integer argument");
                        System.exit(-1);
                    }
                } 
                else if (argv[i].equals("-r")) 
                {
                    // option removes the durable subscription
                    _remove = true;
                } 
            }
        } 
        catch (ArrayIndexOutOfBoundsException ex) 
        {
            // we have reached the end of the line on command line argument
            System.out.println("Option [" + argv[argv.length-1] + "] requires argument");
            // The index is reached only when "-d" is the last argument, so the message names the
            // final element of the array.
            printUsage();
            System.exit(-1);
        }
    }

    /**
     * Initialization for this topic example. 
     */
    public void init()
    {
        super.init();
        try 
        {
            if (_verbose) 
                System.out.println("Converting factory and destination to topic specific");
            // The base class supplies generic factory and destination objects. A failed cast means
            // the configuration names a queue rather than a topic, and the program exits.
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
        // Removal is a separate run mode: no messages are received and the subscription is deleted
        // under the fixed client id and name.
        if (_remove)
        {
            System.out.println("Subscription removed");
            removeSubscription();
            return;
        }

        // Wait for messages from the producer
        long count        = 0;
        long burstCount   = 0;
        // This loop has no normal exit. The program ends only through System.exit on an error or
        // by an outside stop.
        while (true) 
        {
            try 
            {
                // create the connection and subscription
                obtainSubscription();
                System.out.println("Subscription obtained - Receiving messages");

                // receive messages until disoconnect
                for (int i=0; i<_disconnect; i++)
                {
                    // A null result means WAIT_TIME passed with no message, but the attempt still
                    // counts toward _disconnect. The loop therefore runs a fixed number of
                    // attempts, not a fixed number of messages.
                    if (_subscriber.receive(WAIT_TIME) != null) 
                    {
                        if (_verbose)
                            System.out.print('.');
        
                        // increment message counts
                        ++count;
                        ++burstCount;
                    }
                    // ran out of waiting time for a message
                    else if (burstCount > 0)
                    {
                        // The pause report prints once per burst, because burstCount is reset.
                        // Later timeouts with no new messages stay silent.
                        if (_verbose)
                            System.out.println('-');
                        System.out.println("Message processing has paused.");
                        System.out.println("Received [" + burstCount + "] messages without a long delay");
                        System.out.println("Received [" + count + "] total messages");
                        burstCount = 0;
                    }
                }

                // close connection and subscription
                if (_verbose)
                    System.out.println();
                System.out.println("Closing connection");
                // Stopping delivery before closing the subscriber and session ends the pass in an
                // orderly way. Messages published after the close stay with the durable
                // subscription until the next pass.
                _connection.stop();
                _subscriber.close();
                _session.close();
                _connection.close();
            } 
            catch (Exception ex) 
            {
                System.out.println("Receive error on message #" + count + ": "  + ex.getMessage());

                // try to close connection
                try { _connection.close(); } catch (Exception ce) {}
                System.exit(-1);
            }
        }
    }

    /**
     * This method is a support method that will create the connection and subscription.
     */
    private void obtainSubscription()
    {
        try 
        {
            if (_verbose)
                System.out.println("Getting connection from factory");
            
            // A new connection is made on every pass because the previous pass closed the old one.
            _connection = _tcf.createTopicConnection();

            // the client id is required for durable
            _connection.setClientID(CLIENTID);
        } 
        catch (Exception ex) 
        {
            System.out.println("Connection object could not be obtained: " + ex.getMessage());
            System.exit(-1);
        }

        // obtain the session
        try 
        {
            if (_verbose)
                System.out.println("Getting session from connection");

            // A non-transacted session with automatic acknowledgement means each message returned
            // by receive is acknowledged, so it is not redelivered on the next pass.
            _session = _connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);

        } 
        catch (Exception ex) 
        {
            System.out.println("Session could not be obtained: " + ex.getMessage());

            // try to close connection
            try { _connection.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // obtain the subscriber
        try 
        {
            if (_verbose)
                System.out.println("Getting durable subscriber [" + DURABLE + "] from session");

            // create our durable subscriber to receieve messages
            _subscriber = _session.createDurableSubscriber(_topic,DURABLE);
        } 
        catch (Exception ex) 
        {
            System.out.println("Durable subscriber could not be obtained: " + ex.getMessage());

            // try to close connection
            try { _connection.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // start the connection
        try 
        {
            if (_verbose)
                System.out.println("Starting connection");

            // start the connection 
            _connection.start();
        } 
        catch (Exception ex) 
        {
            System.out.println("Connection could not be started: " + ex.getMessage());
            // try to close connection
            try { _connection.close(); } catch (Exception ce) {}
            System.exit(-1);
        }    
    }

    /**
     * This method removes the durable subscription
     */
    private void removeSubscription()
    {
        // obtain the connection and set the client id
        try 
        {
            if (_verbose)
                System.out.println("Getting connection from factory");

            _connection = _tcf.createTopicConnection();
            _connection.setClientID(CLIENTID);
        } 
        catch (Exception ex) 
        {
            System.out.println("Connection object could not be obtained: " + ex.getMessage());
            System.exit(-1);
        }

        // obtain the session
        try 
        {
            if (_verbose)
                System.out.println("Getting session from connection");

            _session = _connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
        } 
        catch (Exception ex) 
        {
            System.out.println("Session could not be obtained: " + ex.getMessage());

            // try to close connection
            try { _connection.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // remove the durable subscriber
        try 
        {
            if (_verbose)
                System.out.println("Removing durable subscriber [" + DURABLE + "]");
            // Unsubscribing needs a connection carrying the same client id. There is no active
            // subscriber on the durable name here, so it can be removed.
            _session.unsubscribe(DURABLE);

            // close resources
            _session.close();
            _connection.close();
        } 
        catch (Exception ex) 
        {
            System.out.println("Durable subscriber could not be removed: " +
                               ex.getMessage());
            try { _connection.close(); } catch (Exception ce) {}
            System.exit(-1);
        }
    }
                
} // END -- class TopicDurableSubscribe
