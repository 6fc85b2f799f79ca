package org.pelrenor.xstp.base;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * This interface is to be implemented by all objects that 
 * are to be used to hold client configuration data.
 *
 * This is the top level data object that the user object
 *  deals with. <p>
 *  
 * Note: The user of this interface must subclass this
 * interface.
 */
public interface ClientConfiguration extends Serializable {

  /**
     This method is to return a vector of ServerConnections 
     indicating connection data for the client. 
  */
  public Vector getServerConnections();

  /**
     This method is to return the light weight Java 
     Properties object that contains connection information
     for the client.
  */
  public Properties getCommunicationConfig();

  /**
     This method is to return the light weight Java 
     Properties object that contains JMS specific settings
     for the client. 
  */
  public Properties getJMSConfig();

  /**
     This method is to return the light weight Java 
     Properties object that contains settings for persisted
     messages that the client sends. 
  */
  public Properties getMessageConfig();

  /**
     This method is to return the light weight Java 
     Properties object that contains settings concerning
     local error logging for the client. 
  */
  public Properties getErrorLogConfig();
}
