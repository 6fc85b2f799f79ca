package org.pelrenor.xstp.destination;

import java.util.ArrayList;
import java.util.Iterator;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DirMonitorMsg;
import org.pelrenor.xstp.modules.base.Director;

/** A DirectorMonitor is a Destination which only registers clients, and sends each newly registered client the XSTPDestinations registered with the Director to which this object is attached.
 * 
 * It is useful as a means to query what destinations are currently registered with the Director to which it is attached.
 */
public class DirectorMonitor extends AttachedDestination
{

  /** Constructor.
   *
   */
  public DirectorMonitor(Director director)
  {
    super(director);
  }
    
  public void setMonitored(Participant monitored)
    throws IllegalArgumentException
  {
    if(monitored instanceof Director)
    {
      // The prefix is added to the current name, so calling this twice produces a doubled prefix.
      setDestinationName("DirMon:" + getDestinationName());
      setDestinationNamespace("utility");
      super.setMonitored(monitored);
    }
    else
    {
      // Only a Director can be monitored, since notifyAddRegistration casts the monitored
      // participant to Director.
      throw new IllegalArgumentException
      ("Director Monitor cannot monitor instance type: "
       + monitored.getClass().getName());
    }
  }

  protected void notifyAddRegistration(RegInstance regInst)
  {
    ArrayList dataList = 
    new ArrayList(((Director)getMonitored()).getRegisteredDestinationsCount());

    Iterator registeredDestIt = 
    ((Director)getMonitored()).getRegisteredDestinations();
    while(registeredDestIt.hasNext())
    {
      XSTPData dstData = new DirMonitorMsg((XSTPDestination)registeredDestIt.next(), 0);
      // Each message gets its own clone of the client's super ID so they do not share one mutable
      // ID.
      dstData.setSuperID((XSTPSuperID)regInst._clientInfo.getSuperID().clone());
      dataList.add(dstData);
    }

    // Each message carries the number of messages still to follow.
    int numAdjustedLeft = dataList.size();
    Iterator dataListIt = dataList.iterator();
    while(dataListIt.hasNext())
    {
      _stats._clientDataDeliveries++;
      DirMonitorMsg temp = (DirMonitorMsg)dataListIt.next();
      // The count is the number still to follow; for three destinations the messages carry 2, 1
      // and 0, so 0 marks the last one.
      temp.setCount(--numAdjustedLeft);
      regInst._participant.processMessage
      (new MessageInstance(temp, this));
    }
    // Called last so the destination list reaches the client before any handling in the parent.
    super.notifyAddRegistration(regInst);
  }
    
  protected String getStatistics()
  {
    return null;
  }
}
