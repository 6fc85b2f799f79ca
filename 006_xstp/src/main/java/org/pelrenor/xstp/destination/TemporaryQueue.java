package org.pelrenor.xstp.destination;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRegRejected;

/** 
 * A temporary queue, which only accepts registrations of type 0 from
 * the client whose id matches the destination namespace.
 */
public class TemporaryQueue extends Open3Queue {

/**
 * creates the destination with default values
 */
 public TemporaryQueue() {
    super();
  }

public TemporaryQueue(ResourceManager rmManager) {
    super(rmManager);
  }

public TemporaryQueue(ResourceManager rmManager, int id) {
    super(rmManager,id);
  }

public TemporaryQueue(ResourceManager rmManager, int id, String name, String namespace) {
    super(rmManager,id,name,namespace);
  }

public TemporaryQueue(ResourceManager rmManager, int id, String name,
  String namespace, Open3GUID server) {
    super(rmManager,id,name,namespace,server);
  }


  

  /**
   * handles adding a client to a temporary queue.
   * @param newClient RegInstance new client that is attempting to
   * startup on the queue
   * @return XSTPInformation information about the result of the action
   * or null if no information should be sent to the client
   */
  protected XSTPInformation addRegistration(RegInstance newClient) {

    // Type 0 registrations are allowed only for the client whose id equals the destination
    // namespace; other types go to the base class.
    if (newClient._clientInfo.getType() == 0) {
      if (newClient._clientInfo.getSuperID().getClientID()
        .equals(getDestinationNamespace())) {
        return super.addRegistration(newClient);
      }else {
        // A type 0 registration from any other client id is refused with code 1.
        return new InfoRegRejected(newClient._clientInfo, 1);
      }
    }
    return super.addRegistration(newClient);
  }
}
