package examples;

import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * The <code>TopicPublish</code> example thorougly exercises the message types.
 * Each message generated contains a corresponding number.
 */
public class TopicPublish extends TestContainer 
{
    //----------------------------------------------------------------------
    //  C L A S S   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** The default connection factory name */
    public static final String TCF_NAME = "TopicConnectionFactory";

    /** The default topic name */
    public static final String TOPIC = "topic1@test";

    //----------------------------------------------------------------------
    //  I N S T A N C E   V A R I A B L E   S E C T I O N
    //----------------------------------------------------------------------

    /** The number of messages to publish */
    private int _count = 1;

    /** Indicates that all message types should be used */
    private boolean _allTypes = false;

    /** Global topic connection factory class attribute */
    private TopicConnectionFactory _tcf = null;

    /** Global topic instance class attribute */
    private Topic _topic = null;

    //----------------------------------------------------------------------
    //  C L A S S   M E T H O D   S E C T I O N
    //----------------------------------------------------------------------

    static
    {
        _className = "examples.TopicPublish";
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
     * Prints the usage of this program 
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
            "\t-c <send-count>     Number of message to send.\n" +
            "\t-a                  Use all message types (disabled by default).\n" +
            "where the defaults are:\n" +
            "\t-f config.xml\n" +
            "\t-n standard\n" +
            "\t-p org.apache.crimson.parser.XMLReaderImpl\n" +
            "\t-c 1";
        System.out.println(usage);
    }

    /**
     * This method overrides the super class' parseArgs method and allows subclasses 
     * to handle parsing of options.
     *
     * @param argv The raw options that may contain count and message type options
     */
    public void parseArgs(String argv[])
    {
        // allow the base methods to parse options
        super.parseArgs(argv);

        // handle parsing command line arguments
        int i = 0;
        try 
        {
            for ( ; i < argv.length; i++) 
            {
                if (argv[i].equals("-c")) 
                {
                    // number of messages to send
                    i++;
                    try 
                    {
                        _count = Integer.valueOf(argv[i]).intValue();
                    } 
                    catch (Exception e) 
                    {
                        System.out.println("The -c option expects an integer argument");
                        System.exit(-1);
                    }
                } 
                else if (argv[i].equals("-a")) 
                {
                    // option rotates through all message types
                    _allTypes = true;
                } 
            }
        } 
        catch (ArrayIndexOutOfBoundsException ex) 
        {
            // we have reached the end of the line on command line argument
            System.out.println("Option [" + argv[argv.length-1] + "] requires argument");
            printUsage();
            System.exit(-1);
        }
    }

    /**
     * Initialization for this topic example. This method converts to the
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
        TopicConnection  tc = null;
        TopicSession     s  = null;
        TopicPublisher   p  = null;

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

        // obtain the session and publisher
        try 
        {
            if (_verbose)
                System.out.println("Getting session from connection");

            s = tc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);

            if (_verbose)
                System.out.println("Getting publisher from session");

            // create the publisher for the topic
            p = s.createPublisher(_topic);
        } 
        catch (Exception ex) 
        {
            System.out.println("Session/publisher could not be obtained: " + ex.getMessage());

            // try to close connection
            try { tc.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // perform the messages send loop
        int        i   = 0;
        long       st  = System.currentTimeMillis();
	// Progress is printed about ten times in total. For example, _count 250 gives mark 25, so a
	// line prints at 25, 50 and so on up to 250.
	int        mark = _count/10;
	// When _count is below 10 the integer division gives 0, and "i % 0" would throw
	// ArithmeticException. The value is raised to 1 so every message is reported.
	if (mark == 0) mark = 1;

        if (_verbose) 
        {
            System.out.println("Sending [" + _count + "] messages");
            if (_allTypes) 
                System.out.println("Rotating message type");
            else
                System.out.println("Sending only text messages");
        }
        try 
        {
            // The message numbers start at 1 and go up to _count, so a count of zero or less
            // publishes nothing but still closes the resources.
            for (i=1; i<=_count; i++) 
            {
                // create the message
                p.publish(createMessage(i,s));

		// let user know progress has been made
		if ((i%mark)==0 || i==_count) 
                {
		    System.out.print("Sent [" + i + "] messages in [");
		    long current = System.currentTimeMillis() - st;

		    // if the time is not over 5 seconds print in milli
		    if (current < 5000) 
                    {
			System.out.println(current+"] milliseconds");
		    } 
                    else 
                    {
			current = current / 1000;
			System.out.println(current+"] seconds");
		    }
		}
            }
        } 
        catch (Exception ex) 
        {
            System.out.println("Send error on message #" + 
                               i + ": "  + ex.getMessage());

            // try to close connection
            try { tc.close(); } catch (Exception ce) {}
            System.exit(-1);
        }

        // attempt to close resources
        try 
        {
            p.close();
            s.close();
            tc.close();
        } 
        catch (Exception ex) 
        {
            System.out.println("Error closing resources: " + ex.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Creates a new message of the appopriate type according to the situation.
     *
     * @param    num The number that will be part of each message 
     * @param    s   The session that will create the message
     * @return The message object of the appropriate type based on the situation
     * @exception JMSException will be thrown if something went wrong
     */
    private Message createMessage(int num, TopicSession s) throws JMSException 
    {
	Object msg = null;
        // With "-a" the types follow message numbers 1 to 6 in the order plain, bytes, map,
        // object, stream, text. Number 6 gives kind 0, which is the text message.
        int kind = num%6;

        // only text messages unless all types are requested
        if (!_allTypes) kind = 0;

        // create the message
        switch (kind) 
        {
        case 0:
	    StringBuffer sb = new StringBuffer();
	    sb.append("Message["+num+"]: " +
	    	  "TestData[");
            sb.append("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjos" +
                      "uhosdufo");
	    sb.append("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjos" +
                      "uhosdufo");
	    sb.append("39871938719837918097976827685762587268476238476281" +
                      "273876322");
	    sb.append("39871938719837918097976827685762587268476238476281" +
                      "273876322");
	    sb.append("]");
	    msg = (Message) s.createTextMessage(sb.toString());

	    // This handles plain text messages
	    break;
        case 1:
	    msg = s.createMessage();
	    ((Message)msg).setStringProperty("test","Test Message ["+num+"]");

	    // This handles message with no real body
	    break;
        case 2:
	    msg = s.createBytesMessage();
	    byte [] buffer = new byte [64]; // Lets make is 64 bytes in width

	    // lets fill the buffer with data
	    for (int i=0; i<buffer.length; i++) 
            {
		// This fills the buffer with one full sine period scaled to the byte range. Index 16 of 64
		// gives 127, index 48 gives -127, and indexes 0 and 32 give 0.
		buffer[i] = (byte) 
                    Math.rint(Byte.MAX_VALUE * Math.sin(2*i*Math.PI/buffer.length));
	    }

	    // Add all the various primative types to message
	    BytesMessage bm = (BytesMessage) msg;
	    // There are 50 rounds of every primitive writer, each value stepped down from its type's
	    // maximum by the round index. The reader must read them back in exactly this order.
	    for (int i=0; i<50; i++) 
            {
		bm.writeBoolean( (i%2==0) ? true : false);
		// The values stay within range because i is at most 49: 127 down to 78 for bytes, 32767
		// down to 32718 for shorts.
		bm.writeByte( (byte) (Byte.MAX_VALUE-i));
		bm.writeChar( (char) (Character.MAX_VALUE-i));
		// Subtracting a small integer from Double.MAX_VALUE or Float.MAX_VALUE is lost to
		// rounding, so these writes repeat the same maximum value.
		bm.writeDouble(Double.MAX_VALUE-i);
		bm.writeFloat(Float.MAX_VALUE-i);
		bm.writeInt(Integer.MAX_VALUE-i);
		bm.writeLong(Long.MAX_VALUE-i);
		bm.writeShort( (short) (Short.MAX_VALUE-i));
	    }

	    // add some bytes
	    bm.writeBytes(buffer);
	    bm.writeUTF("Test Message ["+num+"] UTF");
	    break;
        case 3:
	    msg = s.createMapMessage();
	    byte [] b1 = new byte [64]; // Lets make is 64 bytes in width
	    // lets fill the buffer with data
	    for (int i=0; i<b1.length; i++) 
            {
		b1[i] = (byte) 
                    Math.rint(Byte.MAX_VALUE * Math.sin(2*i*Math.PI/b1.length));
	    }

	    // Add all the various primative types to message
	    MapMessage mm = (MapMessage) msg;
	    mm.setBoolean("BooleanT",true);
	    mm.setBoolean("BooleanF",false);
	    mm.setByte("Byte", (byte) 121);
	    mm.setBytes("Bytes_1",b1);
	    // Stores only the second half of b1: offset 32, length 32.
	    mm.setBytes("Bytes_2",b1,32,32);
	    mm.setChar("Char", 'A');
	    mm.setDouble("Double",Double.MAX_VALUE);
	    mm.setFloat("Float", Float.MAX_VALUE);
	    mm.setInt("Integer", Integer.MAX_VALUE);
	    mm.setLong("Long", Long.MAX_VALUE);
	    mm.setObject("ObjInt", new Integer(12121212));
	    mm.setShort("Short", Short.MAX_VALUE);
	    mm.setString("String", "Test Message ["+num+"] String");
	    // try out the map
	    break;
        case 4:
	    Hashtable h = new Hashtable();
	    h.put("key0","aaaaaaaaaaaaaaaaa");
	    h.put("key1","bbbbbbbbbbbbbbbbb");
	    h.put("key2","ccccccccccccccccc");
	    h.put("key3","ddddddddddddddddd");
	    h.put("key4","eeeeeeeeeeeeeeeee");
	    h.put("key5","fffffffffffffffff");
	    h.put("key6","ggggggggggggggggg");
	    h.put("key7","hhhhhhhhhhhhhhhhh");
	    h.put("key8","iiiiiiiiiiiiiiiii");
	    h.put("key9","jjjjjjjjjjjjjjjjj");
	    h.put("test", "Test Message ["+num+"]");
	    msg = s.createObjectMessage(h);
	    // Hashtable is the message object created...
	    break;
        case 5:
	    msg = s.createStreamMessage();
	    byte [] b2 = new byte [64]; // Lets make is 64 bytes in width
	    for (int i=0; i<b2.length; i++) 
            {
		b2[i] = (byte) 
                    Math.rint(Byte.MAX_VALUE * Math.sin(2*i*Math.PI/b2.length));
	    }
	    StreamMessage sm = (StreamMessage) msg;
	    for (int i=0; i<50; i++) 
            {
		sm.writeBoolean( (i%2==0) ? true : false);
		sm.writeByte( (byte) (Byte.MAX_VALUE-i));
		sm.writeChar( (char) (Character.MAX_VALUE-i));
		sm.writeDouble(Double.MAX_VALUE-i);
		sm.writeFloat(Float.MAX_VALUE-i);
		sm.writeInt(Integer.MAX_VALUE-i);
		sm.writeLong(Long.MAX_VALUE-i);
		sm.writeShort( (short) (Short.MAX_VALUE-i));
	    }
	    sm.writeBytes(b2);
	    sm.writeString("Test Message ["+num+"] String");
            break;
        // The value of kind is always between 0 and 5, so this branch is never taken and a null
        // message cannot result from it.
        default:
        }

	return (Message)msg;
    }

} // END -- class TopicPublish
