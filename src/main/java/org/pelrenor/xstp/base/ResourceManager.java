/*
 * Declares the shared access point for modules, the server GUID and the configuration, and for
 * stopping, restarting or shutting down modules. Modules are addressed by name or by the integer
 * constants below.
 */
package org.pelrenor.xstp.base;

import java.io.File;
import java.util.Hashtable;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.modules.base.Module;

public interface ResourceManager
{
    //------------- Module Constants
    public static final int DIRECTOR_MODULE         = 0;
    public static final int PERSISTENCE_MODULE      = 1;
    public static final int SECURITY_MODULE         = 2;
    
    /**
     * ResourceManagerDriver's static block sets each *_KEY system property to its *_DEF value only
     * when it is unset.
     */
    public static final String PARSER_KEY = "org.pelrenor.xstp.server.SAXParser";
    public static final String PARSER_DEF = "org.apache.crimson.parser.XMLReaderImpl";
    public static final String CONFIG_KEY = "org.pelrenor.xstp.server.ConfigFile";
    public static final String CONFIG_DEF = "config" + File.separator + "config.xml";

    //------------- Public Methods
    public Hashtable getMatchingModules(String expr);
    public Module getModule(String name);
    /**
     * ResourceManagerDriver casts the results for the three constants to Director,
     * HighLevelPersistence and Security.
     */
    public Module getModule(int module);
    public Open3GUID getGUID();
    public Open3Config getOpen3Config();
    
    //------------- Module Control
    public void shutdownModules(String reason) throws XSTPException;
    public void stopModule(String name, String reason) throws XSTPException;
    public void stopModule(int module, String reason) throws XSTPException;
    public void restartModule(String name, String reason) throws XSTPException;
    public void restartModule(int module, String reason) throws XSTPException;
}
