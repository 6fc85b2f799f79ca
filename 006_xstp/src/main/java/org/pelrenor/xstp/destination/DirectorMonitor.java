/*
 * Monitor for a router that answers each new registration with the acceptance and then one
 * directory message for every destination the router has registered. The base class decides
 * acceptance. This class takes over only when the base returns InfoRegAccepted: it adds the client
 * and queues every reply itself, so it returns null to the caller. Construction reads two delivery
 * settings from the monitor configuration when a server is present.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DirMonitorMsg;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.server.Open3Router;

public class DirectorMonitor
  extends Open3Monitor {
  /**
   * These are defaults. They stay only when there is no server, because init() overwrites both.
   */
  private int _deliverySchedule = 3;
  private int _deliveryScheduleLimit = 10;

  public DirectorMonitor(Participant attachedParticipant) {
    super(attachedParticipant);
    init();
  }

  public DirectorMonitor(Participant attachedParticipant,
                         ResourceManager resourceManager) {
    super(attachedParticipant,
          resourceManager);
    init();
  }

  public DirectorMonitor(Participant attachedParticipant,
                         ResourceManager resourceManager,
                         int connectionType) {
    super(attachedParticipant,
          resourceManager,
          connectionType);
    init();
  }

  public DirectorMonitor(Participant attachedParticipant,
                         ResourceManager resourceManager,
                         int connectionType,
                         String destinationNamespace,
                         String destinationName) {
    super(attachedParticipant,
          resourceManager,
          connectionType,
          destinationNamespace,
          destinationName);
    init();
  }

  protected XSTPInformation addRegistration(RegInstance client) {
    XSTPInformation result = super.addRegistration(client);
    if (!(result instanceof InfoRegAccepted)) return result;

    // Only a router can list destinations. With any other participant the registration counts as
    // rejected, and null is returned without queuing anything to the client.
    if (! (_attachedParticipant instanceof Open3Router)) {
      _regRejected++;

      _err.logMessage(3,
                      6,
                      "addRegistration()",
                      "illegal browser attachment");
      return null;
    }

    _regAccepted++;
    _clients.addElement(client);
    // The acceptance is queued before any directory message, so the client receives it first.
    client._participant.addToQueue(result, this);

    Vector v = null;
    // The router's count only sets the Vector's starting capacity; the enumeration below decides
    // how many messages are built.
    v = new Vector(((Open3Router)_attachedParticipant).getRegisteredDestinationsCount());
    Enumeration destinations = ((Open3Router)_attachedParticipant).getRegisteredDestinations();
    while (destinations.hasMoreElements()) {
      XSTPData dirMsg = new DirMonitorMsg(
          (XSTPDestination)destinations.nextElement(),
          0);
      // Each message is stamped with a clone of the registering client's super ID rather than the
      // client's own object.
      dirMsg.setSuperID((XSTPSuperID)client._clientInfo.getSuperID().clone());
      v.addElement(dirMsg);
    }

    // each message carries the number of messages still to follow
    int count = v.size();
    for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
      _msgDelivered++;
      DirMonitorMsg message = (DirMonitorMsg)e.nextElement();
      // The count drops before it is set, so three destinations produce messages carrying 2, 1 and
      // 0, and the last one carries zero.
      count--;
      message.setCount(count);
      client._participant.addToQueue(message, this);
    }
    return null;
  }

  protected String getStatistics() {
    return super.getStatistics();
  }

  private void init() {
    // Without a server the defaults stay. With one, a missing or non-numeric property makes
    // Integer.valueOf throw NumberFormatException out of the constructor.
    if (_server != null) {

      Properties config = _server.getConfiguration().getServerConfig().getMonitorConfig();

      _deliverySchedule = Integer.valueOf(
          config.getProperty("delivery-schedule")).intValue();
      _deliveryScheduleLimit = Integer.valueOf(
          config.getProperty("delivery-schedule-limit")).intValue();

    }
  }

}
