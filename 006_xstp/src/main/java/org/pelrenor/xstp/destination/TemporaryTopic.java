package org.pelrenor.xstp.destination;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRegRejected;

public class TemporaryTopic extends Open3Topic {

public TemporaryTopic() {
    super();
  }

public TemporaryTopic(ResourceManager rmManager) {
    super(rmManager);
  }

public TemporaryTopic(ResourceManager rmManager, int id) {
    super(rmManager,id);
  }

public TemporaryTopic(ResourceManager rmManager, int id, String name, String namespace) {
    super(rmManager,id,name,namespace);
  }

public TemporaryTopic(ResourceManager rmManager, int id, String name, String namespace,
               Open3GUID parent) {
    super(rmManager,id,name,namespace,parent);
  }

  /**
   * handles adding a client to a temporary topic.
   * @param newClient new client that is attempting to startup on the topic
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
        // Any other client id sending a type 0 registration is refused with code 1.
        return new InfoRegRejected(newClient._clientInfo, 1);
      }
    }
    return super.addRegistration(newClient);
  }
}
