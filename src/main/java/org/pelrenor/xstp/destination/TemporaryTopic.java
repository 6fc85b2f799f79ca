package org.pelrenor.xstp.destination;

import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRegRejected;

/**
 * Temporary topic, destination type 3.
 */
public class TemporaryTopic extends TopicDestination {

  public TemporaryTopic(QueuingParticipant qp) {
    super(qp);
    setDestinationType(3);
  }

  /**
   * Constructor.  Builds a new destination with the specified name and
   * namespace.
   *
   * @param qp        Queuing Participant
   * @param destName  Fully qualified destination path
   * @param destNS Destination namespace
   */
  public TemporaryTopic(QueuingParticipant qp, String destName,
      String destNS) {
    super(qp, destName, destNS);
    setDestinationType(3);
  }

  /**
   * A client of type 0 may register with a temporary destination only if its
   * client ID matches the destination namespace.
   *
   * @param info Registration information
   */
  protected XSTPInformation shouldAddRegistration(RegInstance info) {

    // A type-0 client must come from the namespace owner, otherwise reason 1; other clients go
    // straight to the normal checks.
    if (info._clientInfo.getType() == 0) {
      if (info._clientInfo.getSuperID().getClientID().equals(
          getDestinationNamespace())) {
        return super.shouldAddRegistration(info);
      }
      return new InfoRegRejected(info._clientInfo,
          InfoRegRejected.INVALID_CLIENT);
    }
    return super.shouldAddRegistration(info);
  }
}
