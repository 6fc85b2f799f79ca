package org.pelrenor.xstp.destination;

import java.util.Random;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPData;

/** 
 * A destination representing a queue, delivering each message to one of
 * multiple listeners.
 */
public class Open3Queue extends Open3Destination {

/**
 * How messages will be delivered, read from the destination configuration.
 */
private int _deliveryAlgorithm = 1;

/**
 * creates the destination with default values
 */
 public Open3Queue() {
    super();
    init();
  }

public Open3Queue(ResourceManager rmManager) {
    super(rmManager);
    init();
  }

public Open3Queue(ResourceManager rmManager, int id) {
    super(rmManager,id);
    init();
  }

public Open3Queue(ResourceManager rmManager, int id, String name, String namespace) {
    super(rmManager,id,name,namespace);
    init();
  }

public Open3Queue(ResourceManager rmManager, int id, String name,
  String namespace, Open3GUID server) {
    super(rmManager,id,name,namespace,server);
    init();
  }

/**
 * returns the list of participants that should get a message
 * @param newMessage XSTPData message to find delivery list for
 * @return Vector each element is a RegInstance
 */
protected Vector getDeliveryList(XSTPData newMessage) {
    // each message is delivered to only one subscriber, searching
    // from a random starting position.
    Vector v = new Vector(1);

    // Only one RegInstance is ever returned, so the vector is sized 1; an empty vector means no
    // client accepted the message.
    RegInstance regInst = null;
    int clients = _clients.size();
    // nextFloat() is in [0,1), so pos falls in 0..clients-1; with 4 clients a draw of 0.6 gives
    // pos 2.
    int pos = (int)(new Random().nextFloat() * clients);
    // The scan stops when it wraps back to this index, so each client is tried at most once.
    int start = pos;

    if (clients == 0) {
      markForDelivery(v,newMessage);
      return v;
    }

    // The loop body runs before the condition is checked, so the no-client case is handled
    // above.
    do {
      regInst = (RegInstance)_clients.elementAt(pos);
      if (pos == clients) {
        pos = 0;
      }
      /**
       * The following section deals with whether or not a client
       * can receive their own message and if the
       * filter-server-channels flag is set.
       */
      if (regInst._clientInfo.getProperties() == 1) {
        // A client whose properties equal 1 is skipped when the message came from its own client
        // id.
        String newClient = regInst._clientInfo.getSuperID().getClientID();
        if (newMessage.getSuperID().getClientID().equals(newClient)) {
          regInst = null;
        }
      }

      /**
       * Here we deliver based on message selectors
       */
      if (regInst != null) {
        if (regInst._selector != null) {
          // A selector that throws is treated as a non-match, so one faulty selector drops only
          // that client.
          try {
            if (!regInst._selector.isMessageSelected(newMessage)) {
              regInst = null;
            }
          }catch(Exception selectorException) {
            _err.logMessage(3,6,"getDeliveryList()",
            "message selector error: " + selectorException);
            regInst = null;
          }
        }
      }
      // Advance with wraparound: with 4 clients and start 2 the order is 2, 3, 0, 1.
      pos++;

      if (pos == clients) {
        pos = 0;
      }
    }while((regInst == null) && (pos != start));

    if (regInst != null) {
      v.addElement(regInst);
    }
    // markForDelivery is called even for an empty vector.
    markForDelivery(v,newMessage);
    return v;
  }

/**
 * Runs after the super constructor, so _server is already set by the time it is read here.
 */
private void init() {
    if (_server != null) {
      // A missing "delivery-algorithm" property makes this throw and the constructor fail.
      _deliveryAlgorithm = new Integer(
        _server.getConfiguration().getServerConfig()
        .getDestinationConfig().getProperty("delivery-algorithm")).intValue();
    }
  }
}
