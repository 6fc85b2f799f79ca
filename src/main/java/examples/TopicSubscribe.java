/*
 * Subscribes to a topic, counts every message it receives and prints a summary each time traffic
 * pauses. With -c it also checks each message body against a fixed expected layout. parseArgs adds
 * -c to the inherited options, init narrows the inherited factory and destination to topic types,
 * and run opens the connection, session and subscriber, starts delivery and receives in an endless
 * loop. Verification picks one overload per body type. assert_ turns a mismatch into an
 * InternalError that run swallows after its printed notice, so a bad message stops only its own
 * remaining checks. Setup or receive failures print a notice, close the connection once one exists
 * and exit with -1.
 */
package examples;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public class TopicSubscribe
	extends TestContainer
{

	public static final String TCF_NAME = "TopicConnectionFactory";
	public static final String TOPIC = "topic1@test";
	/**
	 * Milliseconds each receive waits. An empty wait of this length counts as a pause in traffic.
	 */
	public static final int WAIT_TIME = 30000;

	/**
	 * Set by the -c switch. When false, messages are only counted.
	 */
	private boolean _check = false;
	private TopicConnectionFactory _tcf = null;
	private Topic _topic = null;

	public String getDestinationName()
	{
		return TOPIC;
	}
	public String getConnectionFactoryName()
	{
		return TCF_NAME;
	}

	public void printUsage()
	{
		System.out.println(
			"Usage: " + getClass().getName() + " [-options]\n\n"+
			"where options include:\n"+
			"\t-f <config-file>    Configuration file to be used.\n"+
			"\t-n <config-name>    Client config name from the config file.\n"+
			"\t-p <parser>         The SAX2 parser to use.\n"+
			"\t-v                  Enable verbose output (disabled by default).\n"+
			"\t-c                  Check/Verify messages from TopicPublish (disabled by default).\n"+
			"where the defaults are:\n"+
			"\t-f config.xml\n"+
			"\t-n standard\n"+
			"\t-p org.apache.crimson.parser.XMLReaderImpl");
	}

	/**
	 * The superclass handles its own options first. Then every argument is scanned for -c, which
	 * takes no value, so its position among the arguments does not matter.
	 */
	public void parseArgs(String[] args)
	{
		super.parseArgs(args);

		try
		{
			for(int i=0;i<args.length;++i)
			{
				if( args[i].equals("-c") )
				{
					_check = true;
				}
			}
		} catch(ArrayIndexOutOfBoundsException e){
			System.out.println(
				"Option [" +
				args[args.length-1] +
				"] requires argument");

			printUsage();

			System.exit(-1);
		}
	}

	public void init()
	{
		// The casts below read _connFact and _dest after super.init() returns. A failed cast ends
		// the process.
		super.init();

		try
		{
			if( _verbose )
			{
				System.out.println(
					"Converting factory and destination to topic specific");
			}

			_tcf = (TopicConnectionFactory)_connFact;

			_topic = (Topic)_dest;

		} catch(Exception e){
			System.out.println(
				"Could not obtain topic specific references in init");
			System.exit(-1);
		}
	}

	public void run()
	{
		TopicConnection conn = null;
		TopicSession sess = null;
		MessageConsumer consumer = null;
		// cnt is the running total. batchCount counts messages since the last pause and is reset after
		// each summary.
		long cnt = 0;
		long batchCount = 0;

		try
		{
			if( _verbose )
			{
				System.out.println("Getting connection from factory");
			}

			conn = _tcf.createTopicConnection();

		} catch(Exception e){
			System.out.println(
				"Connection object could not be obtained: " +
				e.getMessage());

			System.exit(-1);
		}

		try
		{
			if( _verbose )
			{
				System.out.println("Getting session from connection");
			}

			// Non-transacted, auto-acknowledged session, so each received message is acknowledged
			// without a commit.
			sess = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

			if( _verbose )
			{
				System.out.println("Getting subscriber from session");
			}

			consumer = sess.createSubscriber(_topic);

		} catch(Exception e){
			System.out.println(
				"Session/subscriber could not be obtained: " +
				e.getMessage());

			try
			{
				conn.close();
			} catch(Exception ignore) {}

			System.exit(-1);
		}

		try
		{
			if( _verbose )
			{
				System.out.println("Starting connection");
			}

			// Nothing is delivered to the subscriber until start(), so this must come before the
			// receive loop.
			conn.start();

		} catch(Exception e){
			System.out.println(
				"Connection could not be started: " +
				e.getMessage());

			try
			{
				conn.close();
			} catch(Exception ignore) {}

			System.exit(-1);
		}

		System.out.println("Receiving messages");

		if( _verbose )
		{
			if( _check )
			{
				System.out.println("Will verify message contents.");
			}
			else
			{
				System.out.println("Not checking contents");
			}
		}

		try
		{
			Message next = null;

			while(true)
			{
				// A null result means 30 s passed with no message. That gap counts as a pause, and
				// the summary is printed only once per burst because batchCount returns to 0.
				next = consumer.receive(WAIT_TIME);

				if( next != null )
				{
					if( _verbose )
					{
						System.out.print('.');
					}
					++cnt;
					++batchCount;

					// Counting happens first, so cnt in the error text is this message's 1-based
					// number.
					if( _check )
					{
						try
						{
							// assert_ signals a failed check with InternalError after printing the
							// body type, so that error is dropped here. Other exceptions, such as
							// a JMSException from a read or a NullPointerException on a missing
							// field, print with the message number, and receiving goes on.
							verifyMessage(next);
						} catch(InternalError ignore) {
						} catch(Exception e) {
							System.out.println(
								"Error during verification of [" +
								cnt + "]: " +
								e.getMessage());
						}
					}
				}
				else
				{
					// Prints only if at least one message arrived since the last summary. Repeated
					// empty waits after a summary stay silent.
					if( batchCount > 0 )
					{
						if( _verbose )
						{
							System.out.println('-');	
						}
						System.out.println(
							"Message processing has paused.");
						System.out.println(
							"Received [" + batchCount + "] " +
							"messages without a long delay");
						System.out.println(
							"Received [" + cnt + "] total messages");
						batchCount = 0;
					}
				}
			}

		} catch(Exception e){
			System.out.println(
				"Receive error on message #" + cnt + ": " +
				e.getMessage());

			try
			{
				conn.close();
			} catch(Exception ignore) {}

			System.exit(-1);
		}
	}

	private void verifyMessage(Message msg) throws JMSException
	{
		// Each cast picks the matching overload at compile time. The tests run in this order, so
		// the first matching interface wins.
		if( msg instanceof TextMessage )
		{
			verifyMessage((TextMessage)msg);
		}
		else
		if( msg instanceof BytesMessage )
		{
			verifyMessage((BytesMessage)msg);
		}
		else
		if( msg instanceof MapMessage )
		{
			verifyMessage((MapMessage)msg);
		}
		else
		if( msg instanceof ObjectMessage )
		{
			verifyMessage((ObjectMessage)msg);
		}
		else
		if( msg instanceof StreamMessage )
		{
			verifyMessage((StreamMessage)msg);
		}
		else
		{
			// A message with no typed body is judged only by its "test" string property. When it
			// is null, assert_ throws before startsWith can run.
			String name = msg.getStringProperty("test");
			assert_(name != null,
				"Message");
			assert_(name.startsWith("Test Message ["),
				"Message");
			assert_(name.endsWith("]"),
				"Message");
		}
	}
	
	private void verifyMessage(TextMessage msg) throws JMSException
	{
		String text = msg.getText();

		assert_(text != null,
				"TextMessage");

		// Only the "Message[" prefix and the fixed suffix built below are compared. Whatever lies
		// between them is not examined.
		assert_(text.startsWith("Message["),
				"TextMessage");

			StringBuffer buf = new StringBuffer();

			buf.append("]: TestData[");
			buf.append
				("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
			buf.append
				("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
			buf.append
				("39871938719837918097976827685762587268476238476281273876322");
			buf.append
				("39871938719837918097976827685762587268476238476281273876322");
			buf.append
				("]");

		assert_(text.endsWith(buf.toString()),
			"TextMessage");
	}

	private void verifyMessage(BytesMessage msg) throws JMSException
	{
		// Builds the expected 64-byte table: one full sine period scaled to ±127 and rounded. For
		// example, i=0 gives 0, i=16 gives rint(127·sin(π/2)) = 127 and i=48 gives -127.
		byte[] data = new byte[64];

		for(int i=0;i<data.length;++i)
		{
			data[i] = (byte)
				Math.rint(127*Math.sin(2*i*Math.PI/data.length));
		}

		// A BytesMessage carries no type markers, so these eight reads must follow the writer's
		// order exactly. A different order decodes the wrong bytes.
		for(int i=0;i<50;++i)
		{
			assert_(msg.readBoolean() == ((i%2==0)?true:false),
				"BytesMessage");
			// Each round expects values counting down from a maximum. For i=3: boolean false (odd
			// i), byte 124, char 65532, int Integer.MAX_VALUE-3 and short 32764.
			assert_(msg.readByte() == (byte)(127-i),
				"BytesMessage");
			assert_(msg.readChar() == (char)(65535-i),
				"BytesMessage");
			assert_(msg.readDouble() == Double.MAX_VALUE-i,
				"BytesMessage");
			assert_(msg.readFloat() == Float.MAX_VALUE-i,
				"BytesMessage");
			assert_(msg.readInt() == Integer.MAX_VALUE-i,
				"BytesMessage");
			assert_(msg.readLong() == Long.MAX_VALUE-i,
				"BytesMessage");
			assert_(msg.readShort() == (short)(Short.MAX_VALUE-i),
				"BytesMessage");
		}
		
		byte[] inBytes = new byte[64];
		// The 64 bytes following the 50 rounds must equal the sine table in order.
		msg.readBytes(inBytes);

		for(int i=0;i<data.length;++i)
		{
			assert_(inBytes[i] == data[i],
				"BytesMessage");
		}

		// readUTF reads a length-prefixed modified UTF-8 string, the last field in the body.
		String inUtf = msg.readUTF();

		assert_(inUtf.startsWith("Test Message ["),
			"BytesMessage");
		assert_(inUtf.endsWith("] UTF"),
			"BytesMessage");
	}

	private void verifyMessage(MapMessage msg) throws JMSException
	{
		byte[] data = new byte[64];

		for(int i=0;i<data.length;++i)
		{
			data[i] = (byte)
				Math.rint(127*Math.sin(2*i*Math.PI/data.length));
		}
		
		// Map entries are looked up by name, so the order the sender set them does not matter. A
		// missing primitive entry reads as null, and its conversion fails with a JMSException.
		assert_(msg.getBoolean("BooleanT"),
			"MapMessage");

		assert_(!msg.getBoolean("BooleanF"),
			"MapMessage");

		assert_(msg.getByte("Byte") == (byte)121,
			"MapMessage");

		byte[] inBytes = msg.getBytes("Bytes_1");

		for(int i=0;i<data.length;++i)
		{
			assert_(inBytes[i] == data[i],
				"MapMessage");
		}

		// Each byte of Bytes_2 must equal the table entry 32 places on, i.e. the second half of
		// the sine period.
		inBytes = msg.getBytes("Bytes_2");

		for(int i=0;i<inBytes.length;++i)
		{
			assert_(inBytes[i] == data[i+32],
				"MapMessage");
		}

		assert_(msg.getChar("Char") == 'A',
			"MapMessage");

		assert_(msg.getDouble("Double") == Double.MAX_VALUE,
			"MapMessage");

		assert_(msg.getFloat("Float") == Float.MAX_VALUE,
			"MapMessage");
			
		assert_(msg.getInt("Integer") == Integer.MAX_VALUE,
			"MapMessage");

		assert_(msg.getLong("Long") == Long.MAX_VALUE,
			"MapMessage");

		// equals needs an Integer. The same value held as another numeric type would fail.
		assert_(msg.getObject("ObjInt").equals(new Integer(12121212)),
			"MapMessage");
			
		assert_(msg.getShort("Short") == Short.MAX_VALUE,
			"MapMessage");

		String inUtf = msg.getString("String");

		assert_(inUtf.startsWith("Test Message ["),
			"MapMessage");
			
		assert_(inUtf.endsWith("] String"),
			"MapMessage");
	}

	private void verifyMessage(ObjectMessage msg) throws JMSException
	{
		Serializable ser = msg.getObject();

		assert_(ser != null,
			"ObjectMessage");

		// The body must be a Hashtable holding the ten keys below and a "test" string.
		assert_(ser instanceof Hashtable,
			"ObjectMessage");

		Hashtable tab = (Hashtable)ser;

		// key0 to key9 each map to one letter repeated, a for key0 through j for key9. A missing
		// key makes equals throw a NullPointerException, which run reports as a verification
		// error.
		assert_(tab.get("key0").equals("aaaaaaaaaaaaaaaaa"),
			"ObjectMessage");
		assert_(tab.get("key1").equals("bbbbbbbbbbbbbbbbb"),
			"ObjectMessage");
		assert_(tab.get("key2").equals("ccccccccccccccccc"),
			"ObjectMessage");
		assert_(tab.get("key3").equals("ddddddddddddddddd"),
			"ObjectMessage");
		assert_(tab.get("key4").equals("eeeeeeeeeeeeeeeee"),
			"ObjectMessage");
		assert_(tab.get("key5").equals("fffffffffffffffff"),
			"ObjectMessage");
		assert_(tab.get("key6").equals("ggggggggggggggggg"),
			"ObjectMessage");
		assert_(tab.get("key7").equals("hhhhhhhhhhhhhhhhh"),
			"ObjectMessage");
		assert_(tab.get("key8").equals("iiiiiiiiiiiiiiiii"),
			"ObjectMessage");
		assert_(tab.get("key9").equals("jjjjjjjjjjjjjjjjj"),
			"ObjectMessage");

		assert_(((String)tab.get("test")).startsWith("Test Message ["),
			"ObjectMessage");
		assert_(((String)tab.get("test")).endsWith("]"),
			"ObjectMessage");
	}

	private void verifyMessage(StreamMessage msg) throws JMSException
	{
		byte[] data = new byte[64];
		
		for(int i=0;i<data.length;++i)
		{
			data[i] = (byte)
				Math.rint(127*Math.sin(2*i*Math.PI/data.length));
		}
		
		// Same sequence and values as the BytesMessage check. Here the stream stores type markers,
		// and reads must still follow the writer's order.
		for(int i=0;i<50;++i)
		{
			assert_(msg.readBoolean() == ((i%2==0)?true:false),
				"StreamMessage");
			assert_(msg.readByte() == (byte)(127-i),
				"StreamMessage");
			assert_(msg.readChar() == (char)(65535-i),
				"StreamMessage");
			assert_(msg.readDouble() == Double.MAX_VALUE-i,
				"StreamMessage");
			assert_(msg.readFloat() == Float.MAX_VALUE-i,
				"StreamMessage");
			assert_(msg.readInt() == Integer.MAX_VALUE-i,
				"StreamMessage");
			assert_(msg.readLong() == Long.MAX_VALUE-i,
				"StreamMessage");
			assert_(msg.readShort() == (short)(Short.MAX_VALUE-i),
				"StreamMessage");
		}
		
		byte[] inBytes = new byte[64];
		msg.readBytes(inBytes);

		for(int i=0;i<data.length;++i)
		{
			assert_(inBytes[i] == data[i],
				"StreamMessage");
		}

		// Once a byte-array field is read completely, the next readBytes returns -1. This confirms
		// the array held exactly 64 bytes.
		assert_(msg.readBytes(inBytes) == -1,
			"StreamMessage");

		// The final field is read as a String and must have the bracketed form below.
		String inUtf = msg.readString();

		assert_(inUtf.startsWith("Test Message ["),
			"StreamMessage");
		assert_(inUtf.endsWith("] String"),
			"StreamMessage");

	}

	/**
	 * Prints which body type failed, then throws InternalError, which run catches. The remaining
	 * checks for that message are skipped and receiving continues.
	 */
	private void assert_(boolean expr, String type)
	{
		if(!expr)
		{
			System.out.println(type + ": Assertion Failed");
			throw new InternalError("Assertion Failed");
		}
	}

	static
	{
		// Sets the inherited static _className when the class loads.
		_className = "examples.TopicSubscribe";
	}
} // TopicSubscribe
