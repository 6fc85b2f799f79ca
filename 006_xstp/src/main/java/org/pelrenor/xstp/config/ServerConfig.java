/*
 * Builds the server configuration from an optional parsed tree node, filling nine Properties
 * sections through Open3Config.loadProps. It then reads two further XML files whose paths come
 * from those sections. The credential file becomes a Hashtable mapping each child's username
 * attribute to its password attribute. The destination file becomes a Vector of XSTPDestination
 * objects. All loading happens in the constructor, and the getters return the filled objects.
 */
package org.pelrenor.xstp.config;

import java.io.FileReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.xstp.base.ServerConfiguration;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.xml.sax.InputSource;

public class ServerConfig implements ServerConfigSchema, ServerConfiguration {
 // *---------------------------------------------------------------------------------*
 //  class attributes
 // *---------------------------------------------------------------------------------*  
    private String _parserName;
    private BaseTreeMessage _serverBase;
    private Vector _destinations;
    private Hashtable _credentials;
    private Properties _communicationConfig = new Properties();
    private Properties _startupConfig = new Properties();
    private Properties _durableConfig = new Properties();
    private Properties _monitorConfig = new Properties();
    private Properties _destinationConfig = new Properties();
    private Properties _persistenceConfig = new Properties();
    private Properties _jdbcConnectionConfig = new Properties();
    private Properties _errorLogConfig = new Properties();
    private Properties _rmiConfig = new Properties();

    public ServerConfig(String parserName) { this(parserName,null); }
    
    public ServerConfig(String parserName, BaseTreeMessage message)
      { _parserName = parserName;
        _serverBase = message;
        // These nine Properties must line up index by index with the schema's SECTION_TAGS, TAGS,
        // TYPES and DEFAULTS arrays.
        readConfigs(new Properties[] { _communicationConfig,_startupConfig,_durableConfig,_monitorConfig,
            _destinationConfig,_persistenceConfig,_jdbcConnectionConfig,_errorLogConfig,_rmiConfig });
      }
    
    public Properties getRMIConfig() { return _rmiConfig; }
    public Properties getErrorLogConfig() { return _errorLogConfig; }
    public Properties getDestinationConfig() { return _destinationConfig; }
    public Properties getDurableConfig() { return _durableConfig; }
    public Properties getMonitorConfig() { return _monitorConfig; }
    public Vector getDestinations() { return _destinations; }
    public Properties getCommunicationConfig() { return _communicationConfig; }
    public Hashtable getCredentials() { return _credentials; }
    public Properties getStartupConfig() { return _startupConfig; }
    public Properties getPersistenceConfig() { return _persistenceConfig; }
    public Properties getJDBCConnectionConfig() { return _jdbcConnectionConfig; }

    private void readConfigs(Properties[] config) {
    // *---------------------------------------------------------------------------------*
    //  load and store config parameters
    // *---------------------------------------------------------------------------------*    
        for(int i = 0; i<config.length; i++)
          { Open3Config.loadProps(_serverBase,config[i],SECTION_TAGS[i],(String[])TAGS[i],(int[])TYPES[i],(String[])DEFAULTS[i]); }
    // *---------------------------------------------------------------------------------*
    //  extract client credentials
    // *---------------------------------------------------------------------------------*
        _credentials = new Hashtable();
        // This lookup depends on loadProps having already run, since the path is read from the
        // loaded communication section. A missing key yields null, and the FileReader then throws,
        // leaving the table empty.
        String credentialsFile = (String)getCommunicationConfig().get("credential-file");
        // Every exception in this block, including a parse error or a null attribute rejected by
        // Hashtable.put, is swallowed, so the table keeps whatever entries were added before the
        // failure.
        try {
            FileReader reader = new FileReader(credentialsFile);
            InputSource is = new InputSource(reader);
            BaseTreeMessage base = new BaseTreeMessageParser(_parserName).parse(is);
            if (base.hasChild()) {
                BaseTreeMessage node=null;
                // Each child adds one entry, and a later child with the same username replaces the
                // earlier password. The loop ends when the child just read is the same object as
                // the last child.
                do {
                    node = base.getChild();
                    _credentials.put(
                        node.getAtt("username"),
                        node.getAtt("password")
                        );
                }
                while(node!=base.getLastChild());
            }
        }
        catch (Exception e) {}
    // *---------------------------------------------------------------------------------*
    //  extract destination list
    // *---------------------------------------------------------------------------------*
        _destinations = new Vector();
        String destFile = (String)getDestinationConfig().get("destination-file");
        // As with credentials, any failure here is ignored and leaves the destinations read so
        // far; a missing destination-file key yields an empty list.
        try {
          FileReader reader = new FileReader(destFile);
          InputSource is = new InputSource(reader);
          BaseTreeMessage base = new BaseTreeMessageParser(_parserName).parse(is);
            if (base.hasChild()) {
                BaseTreeMessage node=null;
                do {
                    node = base.getChild();
                    XSTPBase dest = new XSTPDestination();
                    dest.setBaseMessage(node);
                    _destinations.addElement(dest);
                }
                while(node!=base.getLastChild());
            }       
        }
        catch (Exception e) {}
    }
    
}
