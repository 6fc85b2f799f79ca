package org.pelrenor.xstp.destination;

import java.util.Iterator;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DataMonitorMsg;

/**
 * Attached to a destination; each new client first receives one monitor message per registration
 * already present.
 */
public class RegistrationMonitor extends AttachedDestination {

  public RegistrationMonitor(BasicDestination dest) {
    super(dest);
  }

  /**
   * Overridden to get a handle on the participant before we call super.
   * @param newMonitor The new parent
   * @throws IllegalArgumentException On wrong parameter type
   */
  public void setMonitored(Participant newMonitor)
      throws IllegalArgumentException {
    BasicDestination bd;
    if (newMonitor instanceof BasicDestination) {
      bd = (BasicDestination)newMonitor;
      setDestinationName("RegMon:" + bd.getDestinationName());
      setDestinationNamespace(bd.getDestinationNamespace());
      super.setMonitored(newMonitor);
    } else {
      throw new IllegalArgumentException(
          "Registration Monitor cannot monitor instance type: " +
              newMonitor.getClass().getName());
    }
  }

  /**
   * We pull all elements from the registration list and send them down to the
   * client.
   *
   * @param newClient The new Client
   */
  protected void notifyAddRegistration(RegInstance newClient) {
    XSTPSuperID id;
    XSTPData msg;
    Iterator i = ((BasicDestination)getMonitored()).getRegInstances();
    while (i.hasNext()) {
      msg = new DataMonitorMsg(((RegInstance)i.next())._clientInfo,
          0);
      // The super ID is cloned for every message so no two deliveries share one ID object.
      id = newClient._clientInfo.getSuperID();
      msg.setSuperID((XSTPSuperID)id.clone());

      ++_stats._clientDataDeliveries;
      newClient._participant.
          processMessage(new MessageInstance(msg, this));
    }
    super.notifyAddRegistration(newClient);
  }
}
