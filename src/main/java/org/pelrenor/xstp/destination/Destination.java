package org.pelrenor.xstp.destination;

import java.util.Iterator;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * Destination interface which receives and processes all messages sent on the communication 
 * fabric. An "Active" destination is one in which at least one Participant implementing the Client
 * interface has been registered. A "Passive" destination is a destination which has no registered
 * clients.
 * 
 * A Destination is also a Participant.
*/

public interface Destination extends Participant
{
  /**
   * Sets the destination configuration information.
   * 
   * param destinationConfiguration A CoreComponent with the destination configuration schema.
   */
  public void setConfiguration(CoreComponent destinationConfiguration);   
    
  /** 
   * Sets the destination report type.
   * 
   * param type The ReportType desired for this destination.
   */
  public void setReportType(ReportType type);
    
  /**
   * Gets the destination report type.
   * 
   * return The ReportType for this destination.
   */
  public ReportType getReportType();
    
  /**
   * Gets the destination name.
   * 
   * return The String name for this destination.
   */
  public String getDestinationName();

  /**
   * Gets the destination namespace.
   * 
   * return The String namespace for this destination.
   */
  public String getDestinationNamespace();
  /**
   * Gets the destination type.
   * @return The int type for this destination.
   */
  public int getDestinationType();

  /** 
   * Get the destination identifying hash
   */
  public String getHash();

  /**
   * Get the destination information.
   * @return the XSTPDestination with this destination's name and namespace
   */
  public XSTPDestination getXSTPDestination();
    
  /**
   * Sets the destination name.
   * 
   * param String name for this destination.
   */
  public void setDestinationName(String name);

  /**
   * Sets the destination namespace.
   * 
   * param The String namespace for this destination.
   */
  public void setDestinationNamespace(String namespace);    

  /**
   * Get number of active clients.
   * @return int The number of registered clients.
   */
  public int getClientCount();

  /**
   * Get registered clients.
   * @return A copy of an Iterator of XSTPClient objects for registered clients.
   */
  public Iterator getRegisteredClients();
}
