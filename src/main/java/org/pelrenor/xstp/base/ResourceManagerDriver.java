package org.pelrenor.xstp.base;

import org.pelrenor.xstp.modules.base.Director;
import org.pelrenor.xstp.modules.base.HighLevelPersistence;
import org.pelrenor.xstp.modules.base.Security;

/**
 * All modules need access to some resources.  This is to help keep every
 * module a bit more independent and handle all the data-types that might show
 * up.
 */
public class ResourceManagerDriver
{
    //--------- Private Data
    private static ResourceManager _instance     = null;
    
    //--------- Static Block
    static
    {
        // Runs once when the driver class is first loaded, so the defaults are in place before any
        // caller reads these properties through the driver.
        String parser = System.getProperty(ResourceManager.PARSER_KEY);
        if (parser == null)
        {
            // A value already given on the command line is never overwritten; only a missing
            // property gets the default.
            System.setProperty(ResourceManager.PARSER_KEY, 
                               ResourceManager.PARSER_DEF);
        }
        String configFile = System.getProperty(ResourceManager.CONFIG_KEY);
        if (configFile == null)
        {
            System.setProperty(ResourceManager.CONFIG_KEY,
                               ResourceManager.CONFIG_DEF);
        }
    }
    
    //--------- Constructors
    protected ResourceManagerDriver() { };
    
    //--------- Public Drivers (Static)
    /**
     * Returns the common shared instance of the Resource Manager
     */
    public static final ResourceManager getInstance()
    {
        // Null until a subclass calls setInstance, so every drill-down helper below throws
        // NullPointerException if used earlier.
        return _instance;
    }
    
    /**
     * Drill down to get the actual director
     */
    public static final Director getDirector()
    {
        // The cast fails with ClassCastException if the module at this index is not a Director.
        return (Director)getInstance().getModule(ResourceManager.DIRECTOR_MODULE);
    }
    
    /**
     * Drill down to get the high level persistence class
     */
    public static final HighLevelPersistence getPersistence()
    {
        return (HighLevelPersistence)getInstance().getModule(ResourceManager.PERSISTENCE_MODULE);
    }
    
    /**
     * Drill down to get the Security module
     */
    public static final Security getSecurity()
    {
        return (Security)getInstance().getModule(ResourceManager.SECURITY_MODULE);
    }
    
    /**
     * Drill down and get the Type of this server
     */
    public static final String getType()
    {
        // Throws NullPointerException if the config or server config is missing; only a null type
        // gets the fallback.
        String type = getInstance().getOpen3Config().getServerConfig().getType();
        if (type == null)
        {
            return "unknown";
        }
        
        return type;
    }
    
    //--------- Protected Drivers (Static)
    /**
     * Sets the instance to be used.  This can only be called once.  Subsequent
     * calls will result in an exception being thrown.
     */
    protected static final void setInstance(ResourceManager instance)
    {
        // Rejecting null keeps a null from being stored and silently allowing a later second
        // assignment.
        if (instance == null)
        {
            throw new NullPointerException("instance must contain a value");
        }
        
        // The check and assignment are not synchronized, so two threads calling this at once can
        // both pass the null test.
        if (_instance == null)
        {
            _instance = instance;
            return;
        }
        
        //hmmm - might be overkill, but nice to have all these checks for
        //debugging
        throw new IllegalStateException("ResourceManager instance has a value");
    }
}
