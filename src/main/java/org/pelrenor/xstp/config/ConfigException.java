package org.pelrenor.xstp.config;

/**
 * The <code>ConfigException</code> is thrown by any of the other classes in
 * this package if certain current or potential error conditions arise.  
 */
public class ConfigException 
    extends Exception 
{
    /**
     * Constructs a ConfigException object with a descriptive message string
     * @param msg the error message
     */
    public ConfigException(String msg) {
        // Only a message is kept; no cause is attached.
        super(msg);	
    } // ConfigException

} // ConfigException
