package org.pelrenor.jms.base;

import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Returns fixed provider and JMS version information along with the list of supported JMSX
 * property names.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData, Remote  {

  /**
   * The string and the int forms are separate fields and have to be kept in step by hand. "2.1"
   * corresponds to major 2 and minor 1.
   */
  private String _providerVersion = "2.1";
  private int _providerMajorVersion = 2;
  private int _providerMinorVersion = 1;
  private String _jmsVersion = "1.0.2a";
  private int _jmsMajorVersion = 1;
  private int _jmsMinorVersion = 0;
  private String _jmsProviderName = "Acme Messaging Ltd.";
  private Vector _jmsxProperties = null;


  public ConnectionMetaDataImpl() {
    // Reserved Keyword properties
    _jmsxProperties = new Vector(9);
    _jmsxProperties.addElement("JMSXUserID");
    _jmsxProperties.addElement("JMSXAppID");
    _jmsxProperties.addElement("JMSXDeliveryCount");
    _jmsxProperties.addElement("JMSXGroupID");
    _jmsxProperties.addElement("JMSXGroupSeq");
    _jmsxProperties.addElement("JMSXRcvTimestamp");
    _jmsxProperties.addElement("JMSXState");
  }


  /**
   * Retrieve the JMS provider version
   */
  public String getProviderVersion() throws JMSException {
    return _providerVersion;
  }


  /**
   * Retrieve the provider minor version as an int
   */
  public int getProviderMinorVersion() throws JMSException {
    return _providerMinorVersion;
  }


  /**
   * Retrieve the major version as an int
   */
  public int getProviderMajorVersion() throws JMSException {
    return _providerMajorVersion;
  }


  /**
   * Retrieve the JMS version string.
   */
  public String getJMSVersion() throws JMSException {
    return _jmsVersion;
  }


  /**
   * Retrieve the JMS minor version as an int
   */
  public int getJMSMinorVersion() throws JMSException {
    return _jmsMinorVersion;
  }


  /**
   * Retrieve the JMS major version as an int
   */
  public int getJMSMajorVersion() throws JMSException {
    return _jmsMajorVersion;
  }


  /**
   * Retrieve the JMS Provider name
   */
  public String getJMSProviderName() throws JMSException {
    return _jmsProviderName;
  }


  /**
   * Retrieve a list of JMSX properties implemented in this provider
   */
  public Enumeration getJMSXPropertyNames() throws JMSException {
    // Each call returns a fresh Enumeration over the same shared Vector.
    return _jmsxProperties.elements();
  }

}
