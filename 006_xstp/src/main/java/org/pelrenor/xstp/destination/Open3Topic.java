package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPData;

/** 
 * A destination representing a topic, with broadcast delivery to all
 * listeners
 */
public class Open3Topic extends Open3Destination {

public Open3Topic() {
    super();
  }

public Open3Topic(ResourceManager rmManager) {
    super(rmManager);
  }

public Open3Topic(ResourceManager rmManager, int id) {
    super(rmManager,id);
  }

public Open3Topic(ResourceManager rmManager, int id, String name, String namespace) {
    super(rmManager,id,name,namespace);
  }

public Open3Topic(ResourceManager rmManager, int id, String name, String namespace,
               Open3GUID parent) {
    super(rmManager,id,name,namespace,parent);
  }


/**
 * returns the list of participants that should get a message
 * @param newMessage XSTPData message to find delivery list for
 * @return Vector each element is a RegInstance
 */
protected Vector getDeliveryList(XSTPData newMessage) {
    // Sized for the case where every client receives the message.
    Vector v = new Vector(_clients.size());
    Enumeration regInsts = _clients.elements();
    while (regInsts.hasMoreElements()) {
      RegInstance regInst = (RegInstance)regInsts.nextElement();
      // Clients whose properties equal 1 do not get messages sent by their own client id.
      if (regInst._clientInfo.getProperties() == 1) {
        String newClient = regInst._clientInfo.getSuperID().getClientID();
        if (newMessage.getSuperID().getClientID().equals(newClient)) {
          continue;
        }
      }
      /**
       * Here we deliver based on message selectors
       */
      if (regInst._selector != null) {
        // A selector that throws is logged and treated as a non-match, so that client is skipped
        // and the others still receive the message.
        try {
          if (!regInst._selector.isMessageSelected(newMessage)) {
            continue;
          }
        }catch(Exception selectorException) {
          _err.logMessage(3,6,"getDeliveryList()",
          "message selector error: " + selectorException);
          continue;
        }
      }
      v.addElement(regInst);
    }
    // Every accepted client is marked, unlike the queue, which marks at most one.
    markForDelivery(v,newMessage);
    return v;
  }
}
