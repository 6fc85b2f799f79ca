package examples;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 *  This class provides the generic container foundation
 *  upon whichother example classes will be based.
 *  <P>
 *  The examples provided here require that JMS client, TCP listener,
 *  JNDI context factory, and various other classes exists in the
 *  classpath.
 *  
 */
public class TestContainer 
{
	/** Stores the name of the class to be loaded */
	protected static String _className = null;

	/** Fully qualified name of the LiteContextFactory */
    public static final String CTX_FACTORY = "org.pelrenor.jndi.lite.LiteContextFactory"; 
    
    /** Generic naming constants for the connection factory names */
    public static final String TCF_NAME = "TopicConnectionFactory"; 
    public static final String QCF_NAME = "QueueConnectionFactory"; 
    /**
     * Used by subclasses that do not override getConnectionFactoryName.
     */
    public static final String DEFAULT_CF = QCF_NAME; 
    
    /** Generic naming constants for the default destination names */
    public static final String DEST_NAME = "queue1@test";
    
    /** Stores the configuration file to be used */
    protected String _configFile = "config.xml";
    
    /** Stores the configuration name to be used */
    protected String _configName = "standard";
    
    /** Stores the name of the SAX parser to be used */
    protected String _parser = "org.apache.crimson.parser.XMLReaderImpl";
    
    /** Stores whether verbose mode is enabled */
    protected boolean _verbose = false;

	/** Stores the context to be used */
    protected Context _context = null;
    
	/** Stores the connection factory to be used */
    protected ConnectionFactory _connFact = null;
    
    /** Stores the destination to be used */
    protected Destination _dest = null;
    
	/**
	 *  This method is used to modify the name of the destination
	 *  object to obtain from the context during <code>init</code>
	 *  processing.
	 *	
	 *  @return The destination name.
	 **/
    public String getDestinationName() 
    {
    	return DEST_NAME;
    }
    
	/**
	 *  This method is used to modify the name of the connection
	 *  factory to obtain from the context during <code>init</code>
	 *  processing.
	 *	
	 *  @return The connection factory name.
	 **/
    public String getConnectionFactoryName() 
    {
    	return DEFAULT_CF;
    }

	/**
	 *  This method is ued to output usage information to the user.
	 *  This version outputs usage for this super class whereas
	 *  subclasses will need to override this method to output usage
	 *  information specific to the implementation class.
	 **/
    public void printUsage()
    {
        System.out.println("Usage: " + this.getClass().getName() + 
            " [-options]\n\n" + 
            "where options include:\n" +
            "\t-f <config-file>    Configuration file to be used.\n" +
            "\t-n <config-name>    Client config name from the config file.\n" +
            "\t-p <parser>         The SAX2 parser to use.\n" +
            "\t-v                  Enable verbose output (disabled by default).\n" +
            "where the defaults are:\n" +
            "\t-f config.xml\n" +
            "\t-n standard\n" +
            "\t-p org.apache.crimson.parser.XMLReaderImpl"); 
    }
    
    /**
     *  The <code>parseArgs</code> method affords the opportunity for
     *  this class and any subclasses an opportunity to parse any
     *  command line arguments before init is called.
     *  <P>
     *  The complete array of arguments is passed to this and any
     *  subclasses; options that are not recognised are ignored.
     *  
     *  @param args Array of arguments to be parsed
     **/
    public void parseArgs(String[] args) 
    {
		try
		{
			// Options with a value advance i past that value; unknown arguments are skipped so
			// subclasses can parse their own options from the same array.
			for (int i=0; i<args.length; i++)
			{
			    if(args[i].equals("-f"))
			    {
			        i++;
			        _configFile = args[i];
			    }
			    else if(args[i].equals("-n"))
			    {
			        i++;
			        _configName = args[i];
			    }
			    else if(args[i].equals("-p"))
			    {
			        i++;
			        _parser = args[i];
			    }
			    else if(args[i].equals("-v"))
			    {
			        _verbose = true;
			    }
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		    // Reached only when an option needing a value is the last argument, so the last
		    // element names it.
		    System.out.println("Option [" + args[args.length-1] + "] requires argument");

			printUsage();
			System.exit(-1);
		}
    }

	/**
	 *  The <code>init</code> method is used to do a default initialization
	 *  of the properties. Subclasses can override this to adapt the
	 *  initialization as needed.
	 **/
    public void init() 
    {
        // Get the initial context
    	Hashtable env = new Properties();
        // The values set by parseArgs are read here, so parseArgs must run before init.
        env.put(Context.INITIAL_CONTEXT_FACTORY, CTX_FACTORY);
        env.put("org.pelrenor.xstp.server.ConfigFile", _configFile);
        env.put("org.pelrenor.jms.ConfigName", _configName);
        env.put("org.pelrenor.xstp.server.SAXParser", _parser);
        
        try
        {
	        if(_verbose)
        		System.out.println("Getting context: " +  CTX_FACTORY);
	        // Any failure ends the process, so later steps may assume _context is set.
	        _context = new InitialContext(env);
	    }
        catch (Exception ex)
        {
        	System.out.println("Could not obtain context: " + ex.getMessage());
        	System.exit(-1);
        }
        
        // Get the connection factory
        try
        {
        	if(_verbose)
        		System.out.println("Getting connection factory: " + getConnectionFactoryName());
        	// Subclasses choose the lookup name by overriding getConnectionFactoryName; the cast
        	// fails if the bound object is not a ConnectionFactory.
        	_connFact = (ConnectionFactory)
				_context.lookup(getConnectionFactoryName());
        }
        catch (Exception ex)
        {
        	System.out.println("Could not obtain connection factory: " + ex.getMessage());
        	System.exit(-1);
        }

		// Get the destination
        try
        {
        	if(_verbose)
        		System.out.println("Getting destination: " + getDestinationName());
        	// The destination name comes from the overridable getDestinationName.
        	_dest = (Destination)_context.lookup(getDestinationName());
        }
        catch (Exception ex)
        {
        	System.out.println("Could not obtain destination: " + ex.getMessage());
        	System.exit(-1);
        }
    }

	/**
	 *  This methid runs that actual test usingthe properties
	 *  provided.
	 **/
    public void run() 
    {
		// Nothing should occur here
        if(_verbose)
            System.out.println("Default run called"); 
    }

	/**
	 *  This is the main method of the TestContainer base class
	 *  implementation and provides the main executable for any of
	 *  the examples.
	 *
	 *  @param args         Command line arguments.
	 **/
    public static void main(String[] args)
    {
    	// Stop if no class name was set by the subclass
    	if (_className == null)
    	{
    		// _className stays null when this class is launched directly, because only subclasses
    		// set it in their static blocks.
    		System.out.println("The subclass did not set the class to be loaded");
    		System.out.println("Refer to the API documentation for more information");
    		System.exit(-1);
    	}
    	
    	TestContainer test = null;
		
    	try
    	{
    		// Needs a public no-argument constructor on the subclass.
    		test = (TestContainer)Class.forName(_className).newInstance();
    	}
    	catch (Exception ex)
		{
    		System.out.println("Could not load subclass: " + ex.getMessage());
			System.out.println("Refer to the API documentation for more information");
			System.exit(-1);
		}

    	
    	try
		{
    		// Order matters: parsed options feed init, and run uses the factory and destination
    		// init obtained.
    		test.parseArgs(args);
			test.init();
			test.run();
		}
		catch (Exception ex)
		{
			System.out.println("Could not run test: " + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}
		// Printed only when run returns; the receivers never return normally, so they never reach
		// this line.
		System.out.println("\n-- Test complete --");
    }
}
