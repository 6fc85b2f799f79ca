/*
 * Builds a client configuration from an optional parsed tree node: each of four Properties sets is
 * filled by Open3Config.loadProps with schema defaults overridden by matching child elements. Then
 * a list of XSTPServer entries is built from the server-connection children. The constructor does
 * all the work, so the getters return the objects filled at construction. Without a node, every
 * property keeps its default and the server list holds one default entry.
 */
package org.pelrenor.xstp.config;

import java.util.Properties;
import java.util.Vector;

import org.pelrenor.xstp.base.ClientConfiguration;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPServer;

public class ClientConfig implements ClientConfigSchema, ClientConfiguration
  {
 // *---------------------------------------------------------------------------------*
 //  class attributes
 // *---------------------------------------------------------------------------------*  
    private String _parserName;
    private BaseTreeMessage _clientBase;
    private Vector _serverConnections;
    private Properties _communicationConfig = new Properties();
    private Properties _jmsConfig = new Properties();
    private Properties _messageConfig = new Properties();
    private Properties _errorLogConfig = new Properties();
    
    public ClientConfig(String parserName) { this(parserName,null); }
    
    public ClientConfig(String parserName, BaseTreeMessage message)
      { _parserName = parserName;
        _clientBase = message;
        // The array order must match the schema's SECTION_TAGS, TAGS, TYPES and DEFAULTS, since
        // index i of each of those selects the section loaded into config[i].
        readConfigs(new Properties[] { _communicationConfig,_jmsConfig,_messageConfig,_errorLogConfig });
      }
    
    public Vector getServerConnections() { return _serverConnections; }
    public Properties getCommunicationConfig() { return _communicationConfig; }
    public Properties getJMSConfig() { return _jmsConfig; }
    public Properties getMessageConfig() { return _messageConfig; }
    public Properties getErrorLogConfig() { return _errorLogConfig; }

    private void readConfigs(Properties[] config) {
    // *---------------------------------------------------------------------------------*
    //  load and store config parameters
    // *---------------------------------------------------------------------------------*    
        for(int i = 0; i<config.length; i++)
          { Open3Config.loadProps(_clientBase,config[i],SECTION_TAGS[i],(String[])TAGS[i],(int[])TYPES[i],(String[])DEFAULTS[i]); }
    // *---------------------------------------------------------------------------------*
    //  extract server connection list
    // *---------------------------------------------------------------------------------*    
        _serverConnections = new Vector();
        if (_clientBase!=null) {
            try {
                // Any exception from here on, such as one from a missing section, drops to the
                // catch, which appends the default server after whatever entries were already
                // added.
                BaseTreeMessage serverListMsg = _clientBase.getChild(ClientConfigSchema.SERVER_CONNECTION);
                BaseTreeMessage current;
                // The loop stops when the child just read is the same object as the last child, so
                // it only ends once getChild returns that node.
                do {
                    current = serverListMsg.getChild();
                    XSTPBase server = new XSTPServer();
                    server.setBaseMessage(current);
                    _serverConnections.addElement(server);
                } while(current != serverListMsg.getLastChild());
            }
            catch (Exception e) {
                _serverConnections.addElement(new XSTPServer(
                    DEFAULT_SERVER_HOST,DEFAULT_SERVER_PORT,Integer.valueOf(DEFAULT_SERVER_SEQUENCE).intValue()));
            }
        }
        else {
            _serverConnections.addElement(new XSTPServer(
                DEFAULT_SERVER_HOST,DEFAULT_SERVER_PORT,Integer.valueOf(DEFAULT_SERVER_SEQUENCE).intValue()));
        }
    }
    
  }
