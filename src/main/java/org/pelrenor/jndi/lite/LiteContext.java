package org.pelrenor.jndi.lite;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.pelrenor.jms.base.ClientCoreComp;
import org.pelrenor.jms.base.ConnectionFactoryImpl;
import org.pelrenor.jms.base.JMSSchema;
import org.pelrenor.jms.base.JNDITopicQueue;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.config.ConfigException;

/**
 * Lite implementation of JNDI sub context.
 */
public class LiteContext implements Context 
{
    /* Property key for SAX parser used in the XSTP system. This is useful when
     * the jms client is run in an enviornment where a different SAX parse is
     * desired.
     *
     * The default is org.apache.crimson.parser.XMLReaderImpl
     */
    public static final String PARSER_KEY = "org.pelrenor.xstp.server.SAXParser";
	
	/* Property key for xstp client configuration file.
	 * 
	 * The default is take from the system property of the same name as the key.
	 */
    public static final String CONFIG_KEY = "org.pelrenor.xstp.server.ConfigFile";

    /* Property key for name of configuration in the configuration file being
     * used by a JMS client. As more than one name can be specified in a
     * configuration file, they must be uniquely identified.
     * 
     * If not given in the environment, the system property of the same name
     * is used.
     */
    public static final String NAME_KEY = "org.pelrenor.jms.ConfigName";

    /**
     * Lookup names that return the shared connection factories; every other non-empty name becomes
     * a destination.
     */
    public static final String QCF_NAME = "QueueConnectionFactory";        
    public static final String TCF_NAME = "TopicConnectionFactory";        

    /**
	 * Hashtable of JNDI environment properties used by this context.
	 */
    private Hashtable _ctxEnv = null;

    /**
     * Default name parser. Lite contexts have no syntax and destination
     * names are specified without modification through JMS methods.
     */
    private static NameParser _ctxParser = new LiteNameParser();

    /**
     * TopicConnectionFactory used by this context.
     */
    private final TopicConnectionFactoryImpl _tcf;

    /**
     * QueueConnectionFactory used by this context.
     */
    private final QueueConnectionFactoryImpl _qcf;

    /**
     * Separator character used for destinations
     */
    private final char _separator;
    
    /**
     * Creates a new lite context from the given environment.
     */
    LiteContext(Hashtable env)
        throws NamingException
    {
    				
		// Copy to object environments
		if (env != null) {
		    // The environment is cloned so later changes to the caller's table do not affect this
		    // context.
		    _ctxEnv = (Hashtable)env.clone();
		} else {
		    _ctxEnv = new Hashtable(10);
		}

		// Values from the environment are copied into system properties, which are JVM-wide and so
		// also affect other contexts and code reading them.
		Object configFile = null;
		if ((configFile = _ctxEnv.get(CONFIG_KEY)) != null) {
            System.setProperty(CONFIG_KEY, (String)configFile);
		}
        Object saxParser = null;
		if ((saxParser = _ctxEnv.get(PARSER_KEY)) != null) {
            System.setProperty(PARSER_KEY, (String)saxParser);
		}
		
		// The environment value wins; the system property is only a fallback, and configName may
		// still be null.
		String configName = null;
		if ((configName = (String)_ctxEnv.get(NAME_KEY)) == null)
		    configName = System.getProperty(NAME_KEY);

		// If config file is not explicitly specified then default
		// to ResourceManager.CONFIG_DEF.
		if (System.getProperty(CONFIG_KEY) == null)
		    System.setProperty(CONFIG_KEY, ResourceManager.CONFIG_DEF);
		
		// If SAX Parser is not explicitly specified then use default
		// Apache crimson parser.
		if (System.getProperty(PARSER_KEY) == null)
		    System.setProperty(PARSER_KEY, "org.apache.crimson.parser.XMLReaderImpl");

		// Both factories are built from the same configName; a failure in either is reported as
		// one NamingException with the JMS cause attached.
		try {
		    // Instantiate references objects for the two connection factories.
		    _qcf = new QueueConnectionFactoryImpl(configName);
		    _tcf = new TopicConnectionFactoryImpl(configName);
		} catch (JMSException e) {
            NamingException naming = 
                new NamingException("Could not create connection factory objects");
            naming.setRootCause(e);            
		    throw naming;
		}

		// The separator is read once from the queue factory's JMS configuration and reused for
		// every destination lookup, so later configuration changes are not seen by this context.
		try {
		    //retrieve the char separator
		    _separator = ((ConnectionFactoryImpl)_qcf).getCoreComponent(ClientCoreComp.JMS_CONFIG.toString()).
		        getParam(JMSSchema.DESTINATION_SEPARATOR_CHAR).charValue();
		    
		} catch (ConfigException e2) {
            NamingException naming = 
                new NamingException("Could not obtain configruation inforamtion");
            naming.setRootCause(e2);            
		    throw naming;
		}
    }

    // ------------------------------------------------------------------------
    // Context implementation
    // ------------------------------------------------------------------------

    public Object addToEnvironment(String name, Object val)
        throws NamingException   
    {
        // _ctxEnv is always set by the constructor; these null checks only guard the field being
        // cleared.
        if (_ctxEnv == null) {
            _ctxEnv = new Hashtable(10);
        }
        return _ctxEnv.put(name, val);
    }
    public Hashtable getEnvironment()
        throws NamingException
    {
        if (_ctxEnv == null) {
            return new Hashtable(5);
        }
        // A clone is returned so callers cannot change this context's environment through the
        // result.
        return (Hashtable)_ctxEnv.clone();

    }
    public Object removeFromEnvironment(String name)
        throws NamingException   
    {
        if (_ctxEnv == null) {
            return null;
        }
        return _ctxEnv.remove(name);
    }

    public void bind(String name, Object obj)
        throws NamingException
    {
        throw new OperationNotSupportedException("Bind not allowed with Lite Context");
    }
    
    /**
     * Both strings are parsed as composite names and the prefix comes first, e.g. "b" with prefix
     * "a" gives "a/b".
     */
    public String composeName(String name, String prefix)
        throws NamingException
    {
        return composeName(new CompositeName(name),
            new CompositeName(prefix)).toString();
    }
    
    public NameParser getNameParser(String name)
        throws NamingException
    {
        // The same shared parser is returned whatever name is passed.
        return _ctxParser;
    }


    public NamingEnumeration list(String name)
        throws NamingException
    {
        throw new OperationNotSupportedException("List not allowed with Lite Context");
    }
    
    public NamingEnumeration listBindings(String name)
        throws NamingException
    {
        throw new OperationNotSupportedException("List not allowed with Lite Context");
    }
    
    /**
     * Resolves the name. Since lite context expects fully qualified names, no parsing
     * of the name is needed.
     * 
     * @param name - the name to be resolved
     * 
     * @return the object bound to name
     *
     */
    public Object lookup(String name)
        throws NamingException
    {
        try {

        // An empty name returns a new context built from this environment, which also repeats the
        // system property setup and factory creation.
        if (name.equals("") ) {
            return new LiteContext(_ctxEnv);
        }

        // Exact, case-sensitive match; a destination with one of these names cannot be looked up.
        if (name.equals(QCF_NAME)) {
            return _qcf;
        }

        if (name.equals(TCF_NAME)) {
            return _tcf;
        }
        // Any other name is not checked against the server; it is turned into a destination by
        // splitting on the configured separator.
        JNDITopicQueue jtq = new JNDITopicQueue(null, null);
        
        jtq.setQueueName(name, _separator);
        return jtq;
        
        } catch (JMSException e) {
            // Only JMSException is mapped to NameNotFoundException; a null name fails with
            // NullPointerException before this point.
            throw new NameNotFoundException(name + " not found");
        }
    }
    
    public Object lookupLink(String name)
        throws NamingException
    {
        // There are no links in this context, so a link lookup is the same as a plain lookup.
        return lookup(name);
    }
    
    public void rebind(String name, Object obj)
        throws NamingException
    {
        throw new OperationNotSupportedException("Rebind not allowed with Lite Context");
    }
    
    public void rename(String oldName, String newName)
        throws NamingException
    {
        throw new OperationNotSupportedException("Rename not allowed with Lite Context");
    }
    
    public void unbind(String name)
        throws NamingException
    {
        throw new OperationNotSupportedException("Unbind not allowed with Lite Context");
    }

    public void bind(Name name, Object obj)
        throws NamingException
    {
        throw new OperationNotSupportedException("Bind not allowed with Lite Context");
    }
    public Name composeName(Name name, Name prefix)
        throws NamingException
    {
        // The prefix is cloned so the caller's Name is not modified by addAll.
        Name compositeName = (Name) prefix.clone();
        compositeName.addAll(name);
        return compositeName;        
    }
    public NameParser getNameParser(Name name)
        throws NamingException
    {
        return getNameParser(name.toString());
    }
    public NamingEnumeration list(Name name)
        throws NamingException
    {
        return list(name.toString());
    }
    public NamingEnumeration listBindings(Name name)
        throws NamingException
    {
        return listBindings(name.toString());
    }
    public Object lookup(Name name)
        throws NamingException
    {
        return lookup(name.toString());
    }
    public Object lookupLink(Name name)
        throws NamingException
    {
        return lookupLink(name.toString());
    }
    public void rebind(Name name, Object obj)
        throws NamingException   
    {
        rebind(name.toString(), obj);
    }
    public void rename(Name oldName, Name newName)
        throws NamingException
    {
        rename(oldName.toString(), newName.toString());
    }
    public void unbind(Name name)
        throws NamingException
    {
        unbind(name.toString());
    }

    public Context createSubcontext(javax.naming.Name name)
        throws javax.naming.NamingException
    {
        return createSubcontext(name.toString());
    }


    public Context createSubcontext(String name)
        throws javax.naming.NamingException
    {
        throw new OperationNotSupportedException("FlatContext does not support subcontexts");
    }

    public void destroySubcontext(String name)
        throws javax.naming.NamingException
    {
        throw new OperationNotSupportedException("FlatContext does not support subcontexts");
    }

    public void destroySubcontext(javax.naming.Name name)
        throws javax.naming.NamingException
    {
        destroySubcontext(name.toString());
    }


    /**
     * This context sits at the root of its namespace, so its full name is empty.
     */
    public String getNameInNamespace() throws javax.naming.NamingException {
        return new String();
    }


    
    /**
     * Nothing to release; the connection factories are not closed here.
     */
    public void close()
        throws NamingException
    {
    }
}
