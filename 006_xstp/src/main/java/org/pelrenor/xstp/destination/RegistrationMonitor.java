package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Properties;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DataMonitorMsg;
import org.pelrenor.xstp.message.information.InfoRegAccepted;

/**
 * This class represents a registration monitor that attaches
 * to a destination. When a new client registers with the monitor,
 * it is sent a message for each participant registered on the
 * destination.
 */

public class RegistrationMonitor extends Open3Monitor {


/**
 * delivery schedule, read from the monitor configuration
 */
private int _deliverySchedule = 3;

/**
 * Default schedule limit, replaced in init() when a server is known.
 */
private int _deliveryScheduleLimit = 10;

public RegistrationMonitor(Participant host) {
    super(host);
    init();
  }

public RegistrationMonitor(Participant host, ResourceManager rmManager) {
    super(host,rmManager);
    init();
  }

public RegistrationMonitor(Participant host, ResourceManager rmManager,
  int id) {
    super(host,rmManager,id);
    init();
  }

public RegistrationMonitor(Participant host, ResourceManager rmManager,
  int id, String name, String namespace) {
    super(host,rmManager,id,name,namespace);
    init();
  }

/**
 * override base method of adding a listener.
 * on acceptance, the client is sent the acceptance and a message
 * for each client registered on the attached destination.
 * @param regInfo new client we should deliver XSTPInformation to
 * @return XSTPInformation server response if the registration was not
 * accepted, otherwise null
 */
protected XSTPInformation addRegistration(RegInstance regInfo) {
    // Only an InfoRegAccepted result goes on; any other result from the base class is returned to
    // the caller unchanged.
    XSTPInformation retval = super.addRegistration(regInfo);
    if (!(retval instanceof InfoRegAccepted)) {
      return retval;
    }
    /**
     * Make sure that we are attached to a destination
     */
    if (!(_attachedParticipant instanceof Open3Destination)) {
      // Rejected after the base class accepted it, so the counter goes up but the acceptance is
      // never sent.
      _regRejected++;
      _err.logMessage(3,6,"addRegistration()",
      "illegal browser attachment");
      return null;
    }
    _regAccepted++;
    // The client is added before the snapshot is sent, so it is on the monitor's list while the
    // snapshot goes out.
    _clients.addElement(regInfo);
    /**
     * Let the client know we received their registration request
     */
    regInfo._participant.addToQueue(retval,this);

    /**
     * Now we need to send the new client an xstpdata about
     * each client registered on the destination.
     */
    Enumeration regInfos =
      ((Open3Destination)_attachedParticipant).getRegisteredClients();

    while(regInfos.hasMoreElements()) {
      RegInstance oldInfo = (RegInstance)regInfos.nextElement();
      XSTPData xstpMessage = new DataMonitorMsg(oldInfo._clientInfo, 0);
      // Each message gets its own copy of the new client's super id so it is routed to that
      // client.
      xstpMessage.setSuperID((XSTPSuperID)regInfo._clientInfo.getSuperID().clone());
      _msgDelivered++;
      regInfo._participant.addToQueue(xstpMessage,this);
    }
    // Null tells the caller that the acceptance was already queued here.
    return null;
  }

/**
 * returns the statistics of this monitor
 * @return String statistics from the base monitor
 */
protected  String getStatistics() {
    return super.getStatistics();
  }

/**
 * Extract the information about how the algorithm should work
 */
private void init() {
    if (_server != null) {
      Properties props = _server.getConfiguration().getServerConfig()
        .getMonitorConfig();
      // Both properties are needed; a missing one makes new Integer throw during construction.
      _deliverySchedule = new Integer(props.getProperty("delivery-schedule"))
        .intValue();
      _deliveryScheduleLimit = new Integer(
        props.getProperty("delivery-schedule-limit")).intValue();
    }
  }

}
