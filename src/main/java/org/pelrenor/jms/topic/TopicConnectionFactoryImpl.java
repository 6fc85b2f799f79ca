/*
 * Creates topic connections by trying the configured server locations in turn until one connection
 * opens. Error logging is first set up from the factory's error-log component. Each location from
 * getNextLocation is then tried with a clone of the client configuration, so connections do not
 * share one config object. A security failure ends the search at once, while other JMS failures
 * move on to the next location, and the last failure is rethrown if none succeeds.
 */
package org.pelrenor.jms.topic;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.pelrenor.jms.base.ClientCoreComp;
import org.pelrenor.jms.base.ConnectionFactoryImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ClientConfig;

public class TopicConnectionFactoryImpl 
  extends ConnectionFactoryImpl 
  implements TopicConnectionFactory, Serializable {

  public TopicConnectionFactoryImpl()
    throws JMSException {
  }

  public TopicConnectionFactoryImpl(ClientConfig config) 
    throws JMSException {
    super(config);
  }

  public TopicConnectionFactoryImpl(String config) 
    throws JMSException {
    super(config);
  }

  public TopicConnectionFactoryImpl(String config, 
                                    String configFile, 
                                    String saxParser) 
    throws JMSException {
    super(config, configFile, saxParser);
  }

  public TopicConnection createTopicConnection()
    throws JMSException {
    // Null credentials are passed through unchanged to each TopicConnectionImpl.
    return createTopicConnection(null, null);
  }
  
  public TopicConnection createTopicConnection(String username, String password)
    throws JMSException {
    // configure error logging before using it
    Open3Error.initializeSettings(
      (this.getCoreComponent(ClientCoreComp.ERROR_LOG.toString())).getAsProperties());
    Open3Error err = new Open3Error("TopicConnectionFactoryImpl");

    int serverSize = this.getServerSize();

    // With one configured server the loop runs twice, asking getNextLocation for indices 0 and 1.
    if (serverSize == 0) {
      err.logMessage(4, 
                     8, 
                     "createTopicConnection()", 
                     "No servers defined in configuration - cannot connect");
      throw new JMSException("No servers defined in configuration");
    } else if (serverSize < 2) {
      // always make at least two connection attempts
      serverSize = 2; 
    } 
    
    TopicConnectionImpl connection = null;   
    String location = null;
    JMSException tempException = null;

    err.logMessage(5, 
                   8, 
                   "createTopicConnection()",
                   "Using credentials: username = " + username + ", password = ********");
      
    for (int i = 0; i<serverSize; ++i) {
      location = this.getNextLocation(i);

      err.logMessage(5, 
                     8, 
                     "createTopicConnection()",
                     "Attempting: location = " + location);

      try {
        // Reset on each attempt so an earlier failure is not thrown after a later location
        // succeeds.
        tempException = null;
        connection = new TopicConnectionImpl(username, password, location, 
          (ClientConfig)this.getClientConfig().clone());
        // if successful, get us out of here!
        break;
      } catch (JMSSecurityException e) {
        err.logMessage(4, 
                       8, 
                       "createTopicConnection()", 
                       "Security caused connection failure to " + location + ": " + e);
        // security failures are not retried on other locations
        tempException = e;
        break;
      } catch (JMSException e) {
        err.logMessage(4, 
                       8, 
                       "createTopicConnection()", 
                       "Connection failed to " + location + ": " + e);
        // remember the failure and try the next location
        tempException = e;
      }
    }

    // Non-null only when the loop ended on a failure, either a security error or a failed final
    // location; otherwise the break left a connection in place.
    if (tempException != null) {
      throw tempException;
    }
    
    return (TopicConnection)connection;
  }
}
