package org.pelrenor.xstp.base;

import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * This interface is to be implemented by objects that want
 * to be notified of incoming protocol messages.  
 *
 */
public interface XSTPMessageListener {
  /**
   * Notifys the listener of the arrival of an XSTPData message
   * @param msg the message to deliver
   */
  public void onXSTPData(XSTPData msg);

  /**
   * Notifys the listener of the arrival of an XSTPInformation message
   * @param msg the message to deliver
   */
  public void onXSTPInformation(XSTPInformation msg);

  /**
   * Notifys the listener of the arrival of an XSTPRegistration message
   * @param msg the message to deliver
   */
  public void onXSTPRegistration(XSTPRegistration msg);

  /**
   * Notifys the listener of the arrival of an XSTPRequest message
   * @param msg the message to deliver
   */
  public void onXSTPRequest(XSTPRequest msg);

  /**
     Notifies the listener that an exception has been received by
     the driver.
     <p>
     @param e the exception that was received
  */
  public void onException(Exception e);
}
