package org.pelrenor.xstp.base;

/**
This interface is to be implemented by all objects that 
are to be used to hold configuration data. 
<p>
This is the top level data object that the user object
deals with.<p> 

Note: The user of this interface must subclass this
interface.
 *
 */
public interface Configuration {

  /**
     This method is to return the client specific configuration
     data object. It is a subclass of the ClientConfigration
     interface.
  */
  public ClientConfiguration getClientConfig();

  /**
     This method is to return the server specific configuration
     data object. It is a subclass of the ServerConfigration
     interface.
  */
  public ServerConfiguration getServerConfig();
}
