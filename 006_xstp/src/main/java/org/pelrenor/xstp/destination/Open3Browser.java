/*
 * Browser monitor for a destination. On registration it replays copies of every message the
 * destination currently holds, each restamped with the client's super ID and a message ID taken
 * from the destination's counter. After that, each new data message goes to every registered
 * client whose selector accepts it. The base class decides acceptance; this class then adds the
 * client and queues the acceptance itself, returning null. Delivery settings come from the monitor
 * configuration when a server is present.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.information.InfoRegAccepted;

public class Open3Browser
  extends Open3Monitor {
  /**
   * Defaults, overwritten by init() when a server exists.
   */
  private int _deliverySchedule = 3;
  private int _deliveryScheduleLimit = 10;

  public Open3Browser(Participant attachedParticipant) {
    super(attachedParticipant);
    init();
  }

  public Open3Browser(Participant attachedParticipant,
                      ResourceManager resourceManager) {
    super(attachedParticipant,
          resourceManager);
    init();
  }

  public Open3Browser(Participant attachedParticipant,
                      ResourceManager resourceManager,
                      int connectionType) {
    super(attachedParticipant,
          resourceManager,
          connectionType);
    init();
  }

  public Open3Browser(Participant attachedParticipant,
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

    // Only a destination holds messages to browse. Any other attachment counts as a rejection, and
    // null is returned with nothing queued to the client.
    if (! (_attachedParticipant instanceof Open3Destination)) {
      _regRejected++;

      _err.logMessage(3,
                      6,
                      "addRegistration()",
                      "illegal browser attachment");
      return null;
    }

    _regAccepted++;
    _clients.addElement(client);
    // The acceptance is queued before the copies, so the client receives it first.
    client._participant.addToQueue(result, this);

    // send copies of all messages currently held by the destination
    Enumeration e = ((Open3Destination)_attachedParticipant).peekDataMessages();
    while (e.hasMoreElements()) {

      XSTPData message = (XSTPData)(((MessageInstance)e.nextElement()).getMessage());
      // The copy is made first, so the destination's own message keeps its super ID.
      XSTPData newMessage = (XSTPData)message.clone();

      XSTPSuperID superID = newMessage.getSuperID();
      superID.setMessageID(((Open3Destination)_attachedParticipant)._counter);
      newMessage.setSuperID(superID);

      // The copy gets the client's super ID with the counter value, then the counter goes up by
      // one. Two held messages at counter 5 get IDs 5 and 6, and the counter ends at 7.
      superID = (XSTPSuperID)client._clientInfo.getSuperID().clone();
      superID.setMessageID(((Open3Destination)_attachedParticipant)._counter++);
      newMessage.setSuperID(superID);

      // Each replayed copy counts as one delivered message.
      _msgDelivered++;
      client._participant.addToQueue(newMessage, this);
    }

    return null;
  }

  /**
   * Builds the list of clients that should receive this data.
   */
  protected Vector getDeliveryList(XSTPData data) {
    Vector deliveryList = new Vector();
    for (Enumeration e = _clients.elements(); e.hasMoreElements(); ) {
      RegInstance client = (RegInstance)e.nextElement();
      if (client._selector != null) {
        try {
          // A selector that throws is logged, and only that client is skipped; the others still
          // receive the data.
          if (!client._selector.isMessageSelected(data)) continue;
        } catch (Exception f) {
          _err.logMessage(3,
                          6,
                          "getDeliveryList()",
                          "message selector error: " + f);
          continue;
        }
      }
      // Data of type 7 is delivered without updating the client's recorded message ID.
      if (data.getDataType() != 7) {
        client._messageID = data.getSuperID().getMessageID();
      }

      deliveryList.addElement(client);
    }

    // Returns null rather than an empty Vector when no client qualifies, including when there are
    // no clients at all.
    if (deliveryList.isEmpty()) {
      deliveryList = null;
    }
    return deliveryList;
  }

  protected String getStatistics() {
    return super.getStatistics();
  }

  private void init() {
    // Without a server the defaults stay. A missing or non-numeric property makes Integer.valueOf
    // throw NumberFormatException out of the constructor.
    if (_server != null) {
      Properties config = _server.getConfiguration().getServerConfig().getMonitorConfig();
      _deliverySchedule = Integer.valueOf(
          config.getProperty("delivery-schedule")).intValue();
      _deliveryScheduleLimit = Integer.valueOf(
          config.getProperty("delivery-schedule-limit")).intValue();
    }
  }

}
