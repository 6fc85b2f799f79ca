/*
 * Sends a configurable number of text messages to queue1@test, tagging each with a client property
 * that alternates between Receive2 and Receive1 so the two selector receivers split the traffic.
 * TestContainer.main calls parseArgs, init and run in order. parseArgs adds the -c count to the
 * base options, and init narrows the looked-up factory and destination into queue-specific fields.
 * run sends, prints progress and then closes sender, session and connection; any failure prints a
 * message and exits with -1.
 */
package examples;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 *  This class defines a simple message sender that sends text
 *  messages to the queue, setting the <code>client</code> property
 *  alternately to Receive1 and Receive2.
 *  <P>
 *  Use the <b>-c</b> option to affect the number of messages sent.
 *  This option expects one argument. <P>
 *  
 */
public class QueueSend extends TestContainer 
{
	public static final String QCF_NAME = "QueueConnectionFactory";
	public static final String QUEUE = "queue1@test";
	
	private int _count = 1;
    private boolean _allTypes = false;
    private QueueConnectionFactory _qcf = null;
    private Queue _queue = null;
	
	static 
	{
		// TestContainer.main reads this to choose the class it instantiates.
		_className = "examples.QueueSend";
	}
	
    public String getDestinationName() 
    {
    	return QUEUE;
    }
    
    public String getConnectionFactoryName() 
    {
    	return QCF_NAME;
    }
    
    public void printUsage()
    {
        System.out.println("Usage: " + this.getClass().getName() + 
            " [-options]\n\n" + 
            "where options include:\n" +
            "\t-f <config-file>    Configuration file to be used.\n" +
            "\t-n <config-name>    Client config name from the config file.\n" +
            "\t-p <parser>         The SAX2 parser to use.\n" +
            "\t-v                  Enable verbose output (disabled by default).\n" +
            "\t-c <send-count>     Number of message to send.\n" +
            "where the defaults are:\n" +
            "\t-f config.xml\n" +
            "\t-n standard\n" +
            "\t-p org.apache.crimson.parser.XMLReaderImpl\n" +
            "\t-c 1");
    }
    
    public void parseArgs(String[] args) 
    {
    	// Handles -f, -n, -p and -v and exits if one of those lacks its value; the loop below then
    	// rescans the full array for -c only.
    	super.parseArgs(args);
    
		try
		{
			for (int i=0; i<args.length; i++)
			{
			    if(args[i].equals("-c"))
			    {
			        i++;
			        try
				    {
						// A trailing -c also lands in this catch, because args[i] is evaluated
						// inside this try; -c abc and a bare -c both print the integer message.
						_count = Integer.valueOf(args[i]).intValue();
					}
			        catch (Exception ex)
			        {
			        	System.out.println("The -c option expects an integer argument");
			        	System.exit(-1);
			        }
			    }
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		    System.out.println("Option [" + args[args.length-1] + "] requires argument");

			printUsage();
			System.exit(-1);
		}
    }

    /**
     *  The <code>init</code> method is used to do a default
     *  initialization of the properties.
     **/
    public void init() 
    {
    	super.init();
    	
    	try
    	{
	    	if(_verbose)
		        System.out.println("Converting factory and destination to queue specific"); 
			// A wrong type throws ClassCastException, which the catch turns into an exit with -1.
			_qcf = (QueueConnectionFactory)_connFact;
			_queue = (Queue) _dest;
    	}
    	catch(Exception ex)
    	{
    		System.out.println("Could not obtain queue specific references in init");
			System.exit(-1);
    	}
    }

	/**
	 *  This methid runs that actual test usingthe properties
	 *  provided.
	 **/
    public void run() 
    {
        QueueConnection conn = null;
        QueueSession sess = null;
        QueueSender sndr = null;
        
        try
        {
	        if(_verbose)
	            System.out.println("Getting connection from factory"); 
	        conn = _qcf.createQueueConnection();
		}
		catch (Exception ex)
		{
			System.out.println("Connection object could not be obtained: " + 
							   ex.getMessage());
			System.exit(-1);
		}

        try
        {
	        if(_verbose)
	            System.out.println("Getting session from connection"); 
			sess = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			if(_verbose)
				System.out.println("Getting sender from session");
			sndr = sess.createSender(_queue);
		}
		catch (Exception ex)
		{
			System.out.println("Session/sender could not be obtained: " + 
							   ex.getMessage());
			try
			{
				conn.close();
			}
			catch(Exception iex) { /* Ignored */ }
			System.exit(-1);
		}

	
        Message msg = null;
        int i = 0;
        long startTime = System.currentTimeMillis();
        // Progress interval of a tenth of the count: 100 gives 10 and 25 gives 2; counts below 10
        // give 0, raised to 1 so i % mark never divides by zero.
        int mark = _count / 10;
        
        if (mark == 0)
        	mark = 1;
        
		if(_verbose)
            System.out.println("Sending [" + _count + "] text messages"); 
        
   		try
   		{
   			// Runs zero times when _count is below 1, leaving only the close steps.
   			for(i = 1; i <= _count; i++)
            {
   				msg = sess.createTextMessage("Test Message [" + i + "]");
   				// Even numbers get Receive1 and odd get Receive2, so message 1 goes to the
   				// Receive2 selector; with -c 1 the Receive1 receiver gets nothing.
   				if (i % 2 == 0)
   					msg.setStringProperty("client", "Receive1");
   				else
   					msg.setStringProperty("client", "Receive2");
   					
				sndr.send(msg);
				// The i == _count test prints the final total even when it is not a multiple of
				// mark, e.g. 25 with mark 2.
				if ((i % mark) == 0 || i == _count)
				{
					System.out.print("Sent [" + i + "] messages in [");
					long time = System.currentTimeMillis() - startTime;
					// Under 5000 ms the time prints in milliseconds, otherwise in truncated
					// seconds, so 7400 ms prints 7.
					if (time < 5000)
						System.out.println(time + "] milliseconds");
					else
					{
						time = time / 1000;
						System.out.println(time + "] seconds");
					}
				}
            }        		   			
        }
   		catch (Exception ex)
   		{
			// i is the number of the message being built or sent when the failure occurred.
			System.out.println("Send error on message #" + i + ": " + 
							   ex.getMessage());
			try
			{
				conn.close();
			}
			catch(Exception iex) { /* Ignored */ }
			System.exit(-1);
   		}
   		
   		try
   		{
   			// Closed innermost first; a normal return lets TestContainer.main print its completion
   			// line.
   			sndr.close();
   			sess.close();
   			conn.close();
   		}
   		catch(Exception ex)
   		{
			System.out.println("Error closing resources: " + ex.getMessage());
			System.exit(-1);
   		}
    }
}
