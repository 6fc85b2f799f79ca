package org.pelrenor.xstp.base;

import java.net.Socket;
import java.util.Properties;

/**
 * This is the interface class for all protocol adapters. 
 * New protocol adapters can be added by implementing this
 * interface.
 *
 */
public interface XSTPDriverInterface extends Runnable {
  
  /**
   * This takes over the connection state of the given driver. Which state is copied is up to the
   * implementation.
   */
  public void copyConnection(XSTPDriverInterface client);

  /**
   * Loads the object that receives messages from the driver.
   * This can be loaded as it is arriving, or it can be loaded
   * as the messages are being taken off the wire. It depends
   * on how the driver can handle messages. <p>
   * @param mlist the object that handles messages
   */
  public void setXSTPMessageListener(XSTPMessageListener mlist);

  /**
   * Connects the driver object to the specified URL.
   * @param URL the formated connection string.
   */
  public boolean connectToServer(String URL);
  
  /**
     Indicates whether the driver is ready to receive data.
  */
  public boolean isReadyToRecv();

  /**
     Do any cleanup that needs to be done when closing down
     a connection.
  */
  public void cleanup();

  /**
   * Sets the physical connection to be used by the driver.
   * <p>
   * @param sckt the physical connection that will be used to transmit data
   * <p>
   * @return true if the connection was successful. false otherwise.
   */
  public boolean setSocket(Socket sckt);

  /** 
   * Sets the properties for the driver.
   *
   * @param props the properties object containing configuration data for the
   *              driver.
   */
  public void setProperties(Properties props);

  /**
   * Returns a socket object for the driver. The implementation may not be
   * an actual socket, but an object that provides equivalent functionality.
   *
   * @return a socket that is logically connected to the driver.
   *
   */
  public Socket getSocket();
  
  /**
   * Sends the specified string to the physical socket using the
   * protocol being supported.
   * @param msg the string that is to be transmitted.
   */
  public boolean send(String msg);
  
  /**
   * This ends the driver's run() loop. It is separate from cleanup(), which releases connection
   * resources, so a caller that wants both has to call both.
   */
  public void stopThread();
}
