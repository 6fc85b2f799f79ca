/*
 * Consumes messages from queue1@test and prints counts whenever delivery pauses.
 * TestContainer.main instantiates the class named in the static block and calls parseArgs, init
 * and run in that order. init narrows the base-class factory and destination into the
 * queue-specific fields that run uses. run opens a connection, session and receiver, starts the
 * connection and loops on receive until an error ends the process.
 */
package examples;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 *  This class defines a simple message receiver.
 *  
 */
public class QueueReceive extends TestContainer 
{
    public static final String QCF_NAME = "QueueConnectionFactory"; 
    public static final String QUEUE = "queue1@test"; 
    public static final int WAIT_TIME = 30000;

    private int _count = 1;
    private boolean _allTypes = false;
    private QueueConnectionFactory _qcf = null;
    private Queue _queue = null;
	
	static 
	{
		// TestContainer.main reads this to choose the class it instantiates.
		_className = "examples.QueueReceive";
	}
	
    public String getDestinationName() 
    {
    	return QUEUE;
    }
    
    public String getConnectionFactoryName() 
    {
    	return QCF_NAME;
    }
    
    /**
     *  The <code>init</code> method is used to do a default
     *  initialization of the properties.
     **/
    public void init() 
    {
    	// Fills _connFact and _dest, which the casts below need.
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
        MessageConsumer receiver = null;
        Message msg = null;
        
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
			// Non-transacted with automatic acknowledgement, so received messages need no explicit
			// acknowledge call.
			sess = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			if(_verbose)
				System.out.println("Getting receiver from session");
			receiver = sess.createReceiver(_queue);
		}
		catch (Exception ex)
		{
			System.out.println("Session/receiver could not be obtained: " + 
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
    		if(_verbose)
                System.out.println("Starting connection");         
    		// Delivery to the receiver only begins once the connection is started, so this must
    		// precede the loop.
    		conn.start();
    	}
    	catch (Exception ex)
		{
			System.out.println("Connection could not be started: " + 
							   ex.getMessage());
			try
			{
				conn.close();
			}
			catch(Exception iex) { /* Ignored */ }
			System.exit(-1);
		}

        long count = 0;
        long batchCount = 0;
        
        System.out.println("Receiving messages");
        
		try
        {
			while(true)
			{
				// Returns null after WAIT_TIME milliseconds with no message.
				msg = receiver.receive(WAIT_TIME);
				if(msg != null)
				{
					if(_verbose)
						System.out.print('.');
					count++;
					batchCount++;
				}
				else if(batchCount > 0)
				{
					// Reached on a timeout after at least one message; idle timeouts while
					// batchCount is zero print nothing. Example: 5 messages then a gap prints 5
					// and 5; 3 more then a gap prints 3 and 8.
					if (_verbose)
						System.out.println('-');
					System.out.println("Message processing has paused.");
					System.out.println("Received [" + batchCount + 
									   "] messages without a long delay");
					System.out.println("Received [" + count + 
									   "] total messages");
	                batchCount = 0;
				}
			}
		}
		catch (Exception ex)
		{
			// The loop has no other exit, so run never returns normally.
			System.out.println("Receive error on message #" + count + ": " + 
							   ex.getMessage());
			try
			{
				conn.close();
			}
			catch(Exception iex) { /* Ignored */ }
			System.exit(-1);
		}
    }
}
