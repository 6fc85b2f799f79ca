/*
 * Durable queue that serves at most one consumer. That consumer's client ID must equal the
 * durable's namespace, and its selector must match the one stored for the durable. The first
 * accepted registration's client info is persisted under the queue's GUID, and the GUID
 * constructor reloads it, so a recreated queue still enforces that selector. Each data message
 * delivered to the consumer is held by super ID hash until a single-ack information removes it.
 * When the consumer's registration is removed, every message still held is reinstated. A
 * remove-durable request tears the queue down only while no client is registered.
 */
package org.pelrenor.xstp.destination;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoCreateDurable;
import org.pelrenor.xstp.message.information.InfoDestroyDurable;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;

public class DurableQueue
  extends Open3Monitor {
  /**
   * Stored client description of the durable. It is null until the GUID constructor loads it or
   * the first accepted registration sets it, and its selector is the one every later registration
   * must match.
   */
  private XSTPClient _info = null;
  /**
   * Delivered but unacknowledged messages, keyed by super ID hash. getDeliveryList fills it, and
   * single acks and notifyRemoveRegistration empty it.
   */
  private Hashtable _savedMessages = new Hashtable(20);
  /**
   * Defaults, replaced by init() from the durable configuration when a server exists.
   */
  private int _maxMessages = 100;
  private int _noUseTimelimit = 60;

  public DurableQueue(Participant attachedParticipant) {
    super(attachedParticipant);
    init();
  }

  public DurableQueue(Participant attachedParticipant,
                      ResourceManager resourceManager) {
    super(attachedParticipant,
          resourceManager);
    init();
  }

  public DurableQueue(Participant attachedParticipant,
                      ResourceManager resourceManager,
                      int connectionType) {
    super(attachedParticipant,
          resourceManager,
          connectionType);
    init();
  }

  public DurableQueue(Participant attachedParticipant,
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

  /**
   * Restores a durable from persistence. Every stored record for the GUID is scanned, and the last
   * XSTPClient found becomes _info; other records and null entries are only logged. Any exception
   * while loading is logged, and the queue then starts without stored info. init() runs after the
   * restore, so creation is announced to the router once _info is in place.
   */
  public DurableQueue(Participant attachedParticipant,
                      ResourceManager resourceManager,
                      int connectionType,
                      String destinationNamespace,
                      String destinationName,
                      Open3GUID guid) {
      super(attachedParticipant,
            resourceManager,
            connectionType,
            destinationNamespace,
            destinationName);

    // A null GUID skips loading entirely.
    if (guid != null) {
      _guid = guid;
      try {
        Serializable[] data = _server.getPersistence().retrieveAll(_guid);
        if (data != null) {
          for (int dataCount = 0;
               dataCount < data.length;
               dataCount++) {
            if (data[dataCount] instanceof XSTPClient) {
              _info = (XSTPClient)data[dataCount];

            } else {

              if (data[dataCount] != null) {

                _err.logMessage(3,
                                8,
                                "DurableQueue()",
                                "Unrecognized persisted data [" +
                                data[dataCount].getClass().getName() + "]: " +
                                data[dataCount]);
              } else {

                _err.logMessage(3,
                                8,
                                "DurableQueue()",
                                "Persisted data is null [" +
                                dataCount + "]");

              }
            }
          }

        }
      } catch (Exception e) {
        _err.logMessage(3,
                        8,
                        "DurableQueue()",
                        "Could not load persisted server destination data: " +
                        e);
      }

    }

    init();
  }

  protected void handleData(Participant attachedParticipant,
                            XSTPData data) {
    // Records the message ID on the single registered client before the base class handles the
    // data. With no client this is only logged, and the data still reaches the base handler.
    if (_clients.size() != 0) {
      ((RegInstance) _clients.elementAt(0))._messageID =
          data.getSuperID().getMessageID();
    } else {

      _err.logMessage(3,
                      6,
                      "handleData()",
                      "data received with no clients registered");

    }
    super.handleData(attachedParticipant,
                     data);
  }

  protected void handleInformation(Participant attachedParticipant,
                                   XSTPInformation information) {

    _err.logMessage(5,
                    6,
                    "handleInformation()",
                    "information received");

    // Only the single-ack type is handled here: its super ID hash removes the matching held
    // message, and removing a hash with no entry changes nothing. Every other type goes to the
    // base class.
    switch (information.getInformationType()) {
        case 7: {
          InfoSingleAckMsg info = (InfoSingleAckMsg) information.createXSTPInformation();
          _err.logMessage(5,
                          6,
                          "handleInformation()",
                          "information single ack");
          String key = info.getSuperID().getHash();
          _savedMessages.remove(key);
      } break;
        default:
            super.handleInformation(attachedParticipant,
                                    information);
    }
  }

  protected void handleRequest(Participant attachedParticipant,
                               XSTPRequest request) {

    _err.logMessage(5,
                    6,
                    "handleRequest()",
                    "request received");

    // Removal succeeds only while no consumer is registered. It announces destruction to the
    // router, sends an unregistration carrying _info to the attached participant, deletes the
    // persisted data and accepts. Otherwise it rejects, using the request's session ID.
    switch (request.getRequestType()) {
        case 9: {
            ReqRemoveDurable requestObject = (ReqRemoveDurable) request.createXSTPRequest();
            if (_clients.size() == 0) {
              _server.getRouter().addToQueue(new
                                             InfoDestroyDurable(
                  getDestinationNamespace(),
                  getDestinationName()),
                                             this);
              XSTPRegistration removeRegistration = new XSTPRegistration();
              removeRegistration.setRegAction(1);
              removeRegistration.addRegInfo(_info);
              _attachedParticipant.addToQueue(removeRegistration, this);

              // A failed delete is logged with the destination hash, but the request is still
              // accepted.
              try {
                _server.getPersistence().removeAll(getGUID());
              } catch (Exception e) {
                XSTPDestination dest = new XSTPDestination(getDestinationName(),
                    getDestinationNamespace(),
                    2);
                _err.logMessage(4,
                                6,
                                "handleRequest()",
                                "Could not remove persisted durable: [" + dest.getHash() + "]: " + e);
              }
              // The reply goes to the participant passed in with the request.
              attachedParticipant.addToQueue(new
                  InfoRemDrblAccepted(
                  requestObject.getSessionID()), this);
            } else {
              attachedParticipant.addToQueue(new
                                             InfoRemDrblRejected(
                  requestObject.getSessionID()), this);
            }
        } break;
        default:
            super.handleRequest(attachedParticipant,
                                request);
    }

  }

  protected XSTPInformation addRegistration(RegInstance client) {
      // A rejection is returned for the caller to deliver. An acceptance is queued here directly,
      // and the method then returns null.
      if (_clients.size() != 0 ||
          client._clientInfo.getType() != 0 ||
          !client._clientInfo.getSuperID().getClientID().equals(
          getDestinationNamespace()))
      {
          // only a single client may be connected to the durable queue,
          // and the client has to match the durable's namespace
          return new InfoRegRejected(client._clientInfo,
                                     1);
      }
      String clientSelector = null;
      String myDurableSelector = null;
      if (_info != null) {
          myDurableSelector = _info.getSelector();
      }
      clientSelector = client._clientInfo.getSelector();

      // Selectors match only when both are null or both are equal strings. For example, a stored
      // selector paired with a client that has none is rejected with code 6.
      if ((clientSelector == null && myDurableSelector != null) ||
          (clientSelector != null && myDurableSelector == null) ||
          (clientSelector != null && myDurableSelector != null &&
           !clientSelector.equals(myDurableSelector)))
      {
          // fail to connect if the requested selectors do not match
          return new InfoRegRejected(client._clientInfo,
                                     6);
      }
      // The acceptance is queued before the data flow starts, so the client receives it ahead of
      // any message.
      client._participant.addToQueue( (XSTPInformation) new
                                     InfoRegAccepted(( (XSTPClient) client.
          _clientInfo.clone())), this);
      client._clientInfo.getSuperID().setDurableID(client._clientInfo.
          getDurableName());
      _clients.addElement(client);
      _regAccepted++;

      _err.logMessage(5,
                      6,
                      "addRegistration()",
                      "starting data flow");

      // The client is already in _clients at this point, so getDeliveryList finds it as soon as
      // data flows.
      super.startData();

      // Only a durable with no stored info writes _info. The stored copy has its session and
      // consumer IDs set to -1, so it keeps neither of that connection's IDs, and its destination
      // names this queue's name, namespace and GUID.
      if (_info == null) {
          _info = (XSTPClient) client._clientInfo.clone();
          _info.getSuperID().setSessionID(-1);
          _info.getSuperID().setConsumerID(-1);
          // remember the name of this durable queue

          _info.setDestination(new XSTPDestination(getDestinationName(),
              getDestinationNamespace(),
              2,
              getGUID()));
          try {
              // A persist failure is only logged. _info stays set in memory, so the selector is
              // still enforced for the life of this object.
              _server.getPersistence().persist(_guid, new Open3GUID(), _info);
          } catch (Exception e) {
              _err.logMessage(3,
                              6,
                              "addRegistration()",
                              "Could not persist durable information: " + e);
          }
      }
      return null; // no info, we already sent ACCEPTED
  }

  /**
   * Delivers only to the first registered client and records the message as unacknowledged. With
   * no client it returns an empty Vector and stores nothing.
   */
  protected Vector getDeliveryList(XSTPData data) {
    Vector destinations = new Vector(1);
    if (_clients.size() != 0) {
      destinations.addElement((RegInstance)_clients.elementAt(0));
      _savedMessages.put(data.getSuperID().getHash(), data);
    }

    return destinations;
  }

  /**
   * Returns the base decision unchanged. On removal, the departing client's super ID gets the
   * durable ID again.
   */
  protected boolean shouldRemoveRegistration(RegInstance client) {
    boolean remove = super.shouldRemoveRegistration(client);
    if (remove) {
      // keep the durable information for the removed client
      client._clientInfo.getSuperID().setDurableID(client._clientInfo.
          getDurableName());
      return true;
    }
    return false;
  }

  /**
   * Each held message is removed, _msgProcessed is lowered by one, and the message is reinstated.
   * Three unacknowledged messages therefore lower the count by three and are queued for delivery
   * again.
   */
  protected void notifyRemoveRegistration(RegInstance client) {
    for (Enumeration e = _savedMessages.keys(); e.hasMoreElements(); ) {
      XSTPMessage message = (XSTPMessage)_savedMessages.remove(e.nextElement());
      _msgProcessed--;
      reInstateMessage(message);
      // this is a lossy recovery because we don't know whether it was
      // delivered already or not.
    }
    super.notifyRemoveRegistration(client);
  }

  public XSTPClient getClientInfo() {
    return _info;
  }

  /**
   * Announces the durable's creation to the router, then loads max-messages and no-use-timelimit.
   * Without a server the defaults stay. A missing or non-numeric property makes Integer.valueOf
   * throw NumberFormatException out of the constructor.
   */
  private void init() {
    if (_server != null) {
      _server.getRouter().addToQueue(new
                                     InfoCreateDurable(
          getDestinationNamespace(),
          getDestinationName()), this);

      if (_server != null) {
        Properties config = _server.getConfiguration().getServerConfig().
            getDurableConfig();
        _maxMessages = Integer.valueOf(
            config.getProperty("max-messages")).intValue();
        _noUseTimelimit = Integer.valueOf(
            config.getProperty("no-use-timelimit")).intValue();
      }
    }
  }

}
