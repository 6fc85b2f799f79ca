package org.pelrenor.xstp.base;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This interface is to be implemented by all objects that 
 * are to be used to hold server configuration data. <p>
 *  
 * Note: The user of this interface must subclass this
 * interface.
 */
public interface ServerConfiguration {
  /**
     This method is to return the light weight Java 
     Properties object that contains settings concerning
     local error logging for the server. 
  */
  public Properties getErrorLogConfig();

  /**
     This method is to return the light weight Java 
     Properties object that contains settings for all 
     destinations for the server.
  */
  public Properties getDestinationConfig();
  
  /**
     This method is to return the light weight Java 
     Properties object that contains settings for all 
     durable subscriptions for the server.
  */
  public Properties getDurableConfig();

  /**
     This method is to return the light weight Java 
     Properties object that contains settings for the 
     server monitoring interface.
  */
  public Properties getMonitorConfig();

  /**
     This method is to return the Java 
     Vector object that contains the destination names
     for the server.
  */
  public Vector getDestinations();

  /**
     This method is to return light weight Java 
     Properties object that contains connection information
     for the server.
  */
  public Properties getCommunicationConfig();
  
  /**
     This method is to return a Java Hashtable
     Object that contains user id and passwords.
   */
  public Hashtable getCredentials();

  /**
     This method is to return a Java Properties 
     Object that contains initial start up settings.
  */
  public Properties getStartupConfig();

  /**
     This method is to return a Java Properties 
     Object that contains settings for message
     persistence
  */
  public Properties getPersistenceConfig();

  /**
     Returns the JDBC connection settings.
  */
  public Properties getJDBCConnectionConfig();

  /**
     Returns the RMI settings.
  */
  public Properties getRMIConfig();
}
