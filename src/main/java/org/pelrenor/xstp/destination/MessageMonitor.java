package org.pelrenor.xstp.destination;

import java.util.Enumeration;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPSuperID;

/**
 * Attached to a queue; each new client first receives a copy of every message currently in that
 * queue.
 */
public class MessageMonitor extends AttachedDestination {

  public MessageMonitor(QueueDestination dest) {
    super(dest);
  }

  /**
   * Overridden to get a handle on the participant before we call super.
   * @param newMonitor The new parent
   * @throws IllegalArgumentException On wrong parameter type
   */
  public void setMonitored(Participant newMonitor)
      throws IllegalArgumentException {
    QueueDestination qd;
    // Only queue destinations can be monitored; the name is prefixed "MsgMon:" and the namespace
    // copied.
    if (newMonitor instanceof QueueDestination) {
      qd = (QueueDestination)newMonitor;
      setDestinationName("MsgMon:" + qd.getDestinationName());
      setDestinationNamespace(qd.getDestinationNamespace());
      super.setMonitored(newMonitor);
    } else {
      throw new IllegalArgumentException(
          "Message Monitor cannot monitor instance type: " +
              newMonitor.getClass().getName());
    }
  }

  /**
   * We pull all elements from the message dest and send them down to the
   * client.
   * @param newClient The new Client
   */
  protected void notifyAddRegistration(RegInstance newClient) {
    XSTPSuperID id;
    XSTPData msg;
    MessageInstance msgInst;
    XSTPData orig;

    Enumeration e = ((QueueDestination)getMonitored()).peekDataMessages();
    while (e.hasMoreElements()) {
      msgInst = (MessageInstance)e.nextElement();
      orig = null;

      try {
        orig = msgInst.getDataMessage();
      } catch (Exception ex) {
        Open3Error.logMessage(4, 2,
            "MessageMonitor", "notifyAddRegistration()",
            "Could not obtain message instance: " + ex);
        continue;
      }

      // The queued message and the client super ID are cloned, so the queued copy is not altered;
      // the message ID is the browser ID.
      msg = (XSTPData)orig.clone();
      id = (XSTPSuperID)newClient._clientInfo.getSuperID().clone();

      id.setMessageID(msgInst.getBrowserID());
      msg.setSuperID(id);

      ++_stats._clientDataDeliveries;

      newClient._participant.
          processMessage(new MessageInstance(msg, this));
    }

    // The snapshot is sent before the normal registration handling in the parent.
    super.notifyAddRegistration(newClient);
  }
}
