/*
 * Sends each line typed at the console as a text message to a topic, then waits for one reply on a
 * private temporary topic and prints the reply, a timeout notice or the class of an unexpected
 * message. init narrows the inherited connection factory and destination to their topic forms. run
 * then builds the connection, session, publisher, temporary topic and its subscriber, starts
 * delivery, loops on getUserInput until QUIT and closes everything. A failure at any step prints a
 * notice, closes the connection once one exists and ends the process with exit code -1.
 */
package examples;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class TopicRequest
	extends TestContainer
{
	public static final String TCF_NAME = "TopicConnectionFactory";
	public static final String TOPIC = "topic1@test";
	/**
	 * Milliseconds each receive in run waits for a reply before it reports a timeout.
	 */
	public static final int WAIT_TIME = 30000;

	/**
	 * getUserInput ends a line at the first character of this separator and drops its other
	 * characters.
	 */
	private static final String LINESEP = 
			System.getProperty("line.separator");

	/**
	 * Topic views of the inherited factory and destination. init sets them and run uses them, so
	 * init must run first.
	 */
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
		TopicPublisher producer = null;
		TemporaryTopic tempDest = null;
		String line = null;
		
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

			// Non-transacted session with automatic acknowledgement, so received replies need no
			// commit or explicit acknowledge.
			sess = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

			if( _verbose )
			{
				System.out.println("Getting publisher from session");
			}

			producer = sess.createPublisher(_topic);

		} catch(Exception e){
			System.out.println(
				"Session/publisher could not be obtained: " +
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
				System.out.println("Getting temporary topic from session");
			}

			// This topic lives only as long as this connection and becomes the reply address of
			// every request.
			tempDest = sess.createTemporaryTopic();

			if( _verbose )
			{
				System.out.println(
					"Getting subscriber for temporary topic from session");
			}
			// The subscriber is created before anything is published. A non-durable subscriber
			// only gets messages published after it exists, so an immediate reply is not lost.
			consumer = sess.createSubscriber(tempDest);

		} catch(Exception e){
			System.out.println(
				"Temp Topic/subscriber could not be obtained: " +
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

			// Messages reach the subscriber only after start(), so this must come before the first
			// receive.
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

		try
		{
			System.getProperty("line.separator");
			do
			{
				System.out.print("Enter data to send (QUIT to exit) > ");

				line = getUserInput();

				// An empty line sends nothing: continue jumps to the while(true) test and the
				// prompt repeats.
				if( line.length() == 0 )
				{
					continue;
				}

				// Only the exact, case-sensitive text QUIT leaves the loop and reaches the cleanup
				// below.
				if(line.equals("QUIT"))
				{
					break;
				}

				Message out = sess.createTextMessage(line);
				// Puts the temporary topic, the one the consumer listens on, into the message as
				// its reply address.
				out.setJMSReplyTo(tempDest);
	
				producer.publish(out);
	
				// Waits up to WAIT_TIME ms and returns null if nothing arrives. A reply that
				// arrives after the timeout stays queued and is read after the next line is sent.
				Message in = consumer.receive(WAIT_TIME);
	
				// instanceof is false for null, so a timeout falls through to the null branch
				// below.
				if( in instanceof TextMessage )
				{
					System.out.println(
						"Response: " + ((TextMessage)in).getText());
				}
				else
				if( in == null )
				{
					System.out.println("Timeout waiting for response");
				}
				else
				{
					System.out.println(
						"Invlaid response message type: " +
						in.getClass().getName());
				}	

			} while( true ); // exit only on QUIT

		} catch(Exception e) {
			System.out.println(
				"Messaging error: " + e.getMessage());

			try
			{
				conn.close();
			} catch(Exception ignore) {}

			System.exit(-1);
		}

		try
		{
			// The consumer closes before delete() because JMS refuses to delete a temporary
			// destination that still has consumers.
			consumer.close();
			producer.close();
			sess.close();
			// NOTE: delete() will delete the actual broker destination
			tempDest.delete();
			conn.close();

		} catch(Exception e){
			System.out.println(
				"Error closing resources: " +
				e.getMessage());

			try
			{
				conn.close();
			} catch(Exception ignore) {}

			System.exit(-1);
		}
	}

	/**
	 * Reads raw bytes from standard input, one char per byte, until end of stream or the
	 * separator's first character. Example with separator "\r\n": input "hi\r\n" collects 'h' and
	 * 'i', then stops at '\r' and returns "hi". The '\n' is left unread, so the next call reads it
	 * first and skips it because it is in LINESEP but is not its first character.
	 */
	private String getUserInput()
	{
		StringBuffer buf = new StringBuffer(100);
		int c = -1;

		try
		{
			while( (c = System.in.read()) != -1 )
			{
				if( LINESEP.indexOf(c) == -1 )
				{
					buf.append((char)c);
				}
				else
				if( LINESEP.charAt(0) == c )
				{
					break;
				}
			}
		} catch(Exception e) {
			System.out.println("Could not read user input - must exit");
			System.exit(-1);
		}

		return(buf.toString());
	}

	static
	{
		// Sets the inherited static _className when the class loads.
		_className = "examples.TopicRequest";
	}
} // TopicRequest
