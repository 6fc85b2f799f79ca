package org.pelrenor.xstp.server;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Open3ParticipantBase;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.driver.XSTPDriver;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.information.InfoDataStarted;
import org.pelrenor.xstp.message.information.InfoDataStopped;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoMultiAckMsg;
import org.pelrenor.xstp.message.information.InfoQueueCreated;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.information.InfoTopicCreated;
import org.pelrenor.xstp.message.information.InfoUserInvalid;
import org.pelrenor.xstp.message.information.InfoUserVerified;
import org.pelrenor.xstp.message.request.ReqMultiAckMsg;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqVerifyUser;

/**
 * Server side of one client socket: relays client messages to the router and router messages back
 * through the driver, and remembers accepted registrations and temporary destinations so shutdown
 * can release them.
 */
public class Open3ClientConnection extends Open3ParticipantBase implements XSTPMessageListener {

  /** reference to main server */
  private ResourceManager         _server         = null;
  /** comm driver used by connection */
  private XSTPDriver              _comDriver      = null;
  /** valid username and password combinations to authenticate against */
  private Hashtable               _credentials    = new Hashtable();
  /** ClientID to server registrations */
  private Vector                  _clientReg      = new Vector();
  /** temporary topic destination - to clean up on shutdown */
  private XSTPDestination         _tempTopicDestination;
  /** temporary queue destination - to clean up on shutdown */
  private XSTPDestination         _tempQueueDestination;




  /**
   * dummy constructor
   *
   * @exception  XSTPException  in case of driver initialization problem
   */
  private
  Open3ClientConnection()
      throws XSTPException {

    _comDriver = new XSTPDriver();
  }


  /**
   * Constructor to set focus of logger
   *
   * @param  manager                 entire server
   * @exception  XSTPException       in case of driver initialization problem
   */
  public
  Open3ClientConnection(ResourceManager manager)
      throws XSTPException {

    // -1 is passed as the logger thread ID when no daemon ID is given.
    this(manager, -1);
  }


  /**
   * Constructor to set focus of logger and ID of daemon
   *
   * @param  manager                 entire server
   * @param  daemon                  thread ID used by the logger
   * @exception  XSTPException       in case of driver initialization problem
   */
  public
  Open3ClientConnection(ResourceManager manager, int daemon)
      throws XSTPException {

    _err.setClassName("Open3ClientConnection");
    _err.setThread(daemon);
    _err.logMessage(5, 4, "Open3ClientConnection()", "Creating object");

    _server = manager;

    // Used only when no manager is given; with a manager the configured "XSTP-driver" value
    // replaces it.
    String driver = "org.pelrenor.xstp.driver.XSTP01_BasicDriver";

    // get comm configuration into a format suitable for driver
    Properties config = new Properties();
    if (_server != null) {
      Properties commConfig = _server.getConfiguration().getServerConfig().getCommunicationConfig();

      driver = commConfig.getProperty("XSTP-driver");

      // Each of these keys must be present in the communication config, because Properties rejects
      // null values.
      config.put("socket-timeout", commConfig.getProperty("socket-timeout"));
      config.put("invalid-char-limit", commConfig.getProperty("invalid-char-limit"));
      config.put("read-size-limit", commConfig.getProperty("read-size-limit"));
      config.put("message-parser", commConfig.getProperty("message-parser"));
      config.put("read-loop-interval", commConfig.getProperty("read-loop-interval"));

      // Without a manager the credential table stays empty, so every user check fails.
      _credentials = _server.getConfiguration().getServerConfig().getCredentials();
    }

    _comDriver = new XSTPDriver();

    _comDriver.setProperties(config);

    // The listener is attached only if the driver was accepted; either failure is only logged and
    // the constructor still completes.
    if (!_comDriver.setDriver(driver)) {
      _err.logMessage(3, 7, "Open3ClientConnection()", "Specified XSTP driver not available");
    }else if (!_comDriver.setXSTPMessageListener(this)) {
      _err.logMessage(3, 7, "Open3ClientConnection()", "Specified XSTP listeners not accepted");
    }


  }





  // ---------------------------------------------------------------------------

  /**
   * Client Connection receives XSTPData from Actual Clients
   *
   * @param  data  Actual data
   * @see          org.pelrenor.xstp.base.XSTPMessageListener#onXSTPData(org.pelrenor.xstp.message.XSTPData)
   * @see          XSTPData
   */
  public void
  onXSTPData(XSTPData data) {

    _err.logMessage(5, 3, "onXSTPData()", "received Data message from client");

    // Defaults to 1 so a message whose mode cannot be read is routed without being persisted.
    int deliveryMode = 1;
    try{
      deliveryMode = data.getJMSDeliveryMode();
    }catch(Exception e){
      _err.logMessage(4, 3, "onXSTPData()", "couldn't extract delivery mode: " + e);
    }

    // 2 = persistent delivery mode
    if (deliveryMode == 2) {
      _err.logMessage(5, 9, "onXSTPData()", "persisting message");

      // The ID must exist before persisting, since the persistence GUID is derived from it.
      if(data.getJMSMessageID() == null){
        // assign a message ID if the client did not set one
        data.setJMSMessageID(XSTPMessage.createMessageID());
      }

      Open3GUID guid = XSTPMessage.createOpen3GUID(data.getJMSMessageID());



      try {
        if (guid == null) {
          throw new IllegalArgumentException("Could not create guid from message: " + data.getJMSMessageID());
        }

        // Stored under this connection's client ID; on any failure the method returns, so the
        // message is neither acknowledged nor routed.
        _server.getPersistence().persist(_guid, guid, data);

        // The client is told the message was persisted before it is handed to the router.
        _comDriver.send(new InfoMsgPersisted(data.getSuperID().getSessionID()));
      } catch (Exception e) {
        _err.logMessage(2, 9, "onXSTPData()", "Could not persist: " + e);
        return;
      }
    }

    // Reached by non-persistent messages and by persistent ones that were stored successfully.
    _server.getRouter().addToQueue(data, this);
  }



  /**
   * Used by ClientConnection to handle broker specific communications
   *
   * @param  information
   * @see                org.pelrenor.xstp.base.XSTPMessageListener#onXSTPInformation(org.pelrenor.xstp.message.XSTPInformation)
   * @see                XSTPInformation
   */
  public void
  onXSTPInformation(XSTPInformation information) {

    _err.logMessage(5, 3, "onXSTPInformation()", "received Info message from client");

    switch (information.getInformationType()) {
      // Types 0 and 1 are accepted and ignored.
      case 0:
      case 1:
        break;
      case 2:
        InfoSetClientID clientIDInfo = (InfoSetClientID) information.createXSTPInformation();
        String clientID = clientIDInfo.getClientID();
        _err.logMessage(5, 3, "onXSTPInformation()", "set clientID: " + clientID);

        // if the clientID is invalid or rejected by the server,
        // the current clientID is kept and sent back to the client
        try {
          // An unparsable ID or a refusal by the server leaves _guid unchanged and echoes the
          // current ID back to the client.
          Open3GUID guid = new Open3GUID(clientID);
          if (!_server.changeClientID(guid, this)) {
            _comDriver.send(new InfoSetClientID(_guid.toString()));
          } else {
            // _guid changes only after the server accepted the new ID.
            _guid = guid;
          }
        } catch (Exception e) {
          _comDriver.send(new InfoSetClientID(_guid.toString()));
        }

        break;
      case 5:
        _err.logMessage(5, 3, "onXSTPInformation()", "client requesting shutdown");
        shutdown();
        break;
      case 6:
        _err.logMessage(5, 3, "onXSTPInformation()", "client sending multi-ack notification");

        InfoMultiAckMsg multiInfo = (InfoMultiAckMsg) information.createXSTPInformation();

        // A multi-ack is split into one single-ack per super ID, all for the same destination.
        Enumeration e = multiInfo.getSuperIDs().elements();
        while (e.hasMoreElements()) {
          XSTPSuperID id = (XSTPSuperID) e.nextElement();
          _server.getRouter().addToQueue(new InfoSingleAckMsg(multiInfo.getJMSDestination(), id), this);
        }

        break;
      case 7:
        _err.logMessage(5, 3, "onXSTPInformation()", "client sending single-ack notification");

        _server.getRouter().addToQueue(information, this);

        break;
      default:
        _err.logMessage(4, 3, "onXSTPInformation()", "non-handled Information: " + information.getInformationType());
    }

    return;
  }



  /**
   *  Handle XSTP Registration messages
   *
   * @param  registration  The registration to handle
   * @see                  org.pelrenor.xstp.base.XSTPMessageListener#onXSTPRegistration(org.pelrenor.xstp.message.XSTPRegistration)
   * @see                  XSTPRegistration
   */
  public void
  onXSTPRegistration(XSTPRegistration registration) {

    _err.logMessage(5, 3, "onXSTPRegistration()", "received Registration message from client");

    // 1 = de-registration
    if (registration.getRegAction() == 1) {
      Enumeration regInfo = registration.getRegInfo().elements();

      while (regInfo.hasMoreElements()) {
        XSTPClient client = (XSTPClient) regInfo.nextElement();

        Enumeration clientReg = _clientReg.elements();
        while (clientReg.hasMoreElements()) {
          XSTPClient remove = (XSTPClient) clientReg.nextElement();
          // Entries match on the super ID hash; only the first matching entry is removed for each
          // client.
          if (remove.getSuperID().getHash().equals(client.getSuperID().getHash())) {
            _clientReg.removeElement(remove);
            break;
          }
        }

      }
    }

    // Every registration, including de-registrations, is forwarded to the router.
    _server.getRouter().addToQueue(registration, this);
  }


  /**
   * handle XSTP Request messages
   *
   * @param  request  The request to handle
   * @see             org.pelrenor.xstp.base.XSTPMessageListener#onXSTPRequest(org.pelrenor.xstp.message.XSTPRequest)
   * @see             XSTPRequest
   */
  public void
  onXSTPRequest(XSTPRequest request) {

    _err.logMessage(5, 3, "onXSTPRequest()", "received Request message from client");

    switch (request.getRequestType()) {
      case 0:
        _err.logMessage(5, 3, "onXSTPRequest()", "notify-stop");
        super.stopData();
        _comDriver.send(new InfoDataStopped());
        break;
      case 1:
        _err.logMessage(5, 3, "onXSTPRequest()", "notify-start");
        super.startData();
        _comDriver.send(new InfoDataStarted());
        break;
      case 2:
        _err.logMessage(5, 3, "onXSTPRequest()", "send clientID");
        _comDriver.send(new InfoSetClientID(_guid.toString()));
        break;
      case 3:
        ReqMultiAckMsg multiRequest = (ReqMultiAckMsg) request.createXSTPRequest();

        // Split into one single-ack request per super ID, as with the multi-ack information.
        Enumeration e = multiRequest.getSuperIDs().elements();
        while (e.hasMoreElements()) {
          XSTPSuperID id = (XSTPSuperID) e.nextElement();
          _server.getRouter().addToQueue(new ReqSingleAckMsg(multiRequest.getJMSDestination(), id), this);
        }

        break;
      case 4:
        _err.logMessage(5, 3, "onXSTPRequest()", "client requesting single-ack");
        _server.getRouter().addToQueue(request, this);
        break;
      case 5:
        _err.logMessage(5, 3, "onXSTPRequest()", "client requesting user verification");

        ReqVerifyUser verifyUserReq = (ReqVerifyUser) request.createXSTPRequest();
        // The reply only reports the result; the connection keeps no verified state.
        if(checkUser(verifyUserReq.getUsername(), verifyUserReq.getPassword())){
          _comDriver.send(new InfoUserVerified());
        }else{
          _comDriver.send(new InfoUserInvalid());
        }
        break;
      case 6:
        _err.logMessage(5, 3, "onXSTPRequest()", "client requesting a temporary topic: " + request.getBodyValue());
        _server.getRouter().addToQueue(request, this);
        break;
      case 7:
        _err.logMessage(5, 3, "onXSTPRequest()", "client requesting a temporary queue: " + request.getBodyValue());
        _server.getRouter().addToQueue(request, this);
        break;
      case 8:
        _err.logMessage(5, 3, "onXSTPRequest()", "client requesting validation of destination: " + request.getBodyValue());
        _server.getRouter().addToQueue(request, this);
        break;
      case 9:
        _err.logMessage(5, 3, "onXSTPRequest()", "remove durable queue");
        _server.getRouter().addToQueue(request, this);
        break;
      default:
        _err.logMessage(4, 3, "onXSTPRequest()", "non-handled Request: " + request.getRequestType());

    }
  }


  /**
   * log the exception and wake any thread waiting on this connection
   *
   * @param  e  exceptions passed in from communications drivers
   * @see       org.pelrenor.xstp.base.XSTPMessageListener#onException(java.lang.Exception)
   */
  public void
  onException(Exception e) {
    _err.logMessage(5, 3, "onException()", "connection exception: " + e);
    // notify() needs this object's monitor and wakes one thread waiting on the connection.
    synchronized (this) {
      notify();
    }
  }



  /**
   * Shutdown connection.
   */
  public void
  shutdown() {

    _err.logMessage(5, 3, "shutdown()", "Shutdown requested");

    // de-register for any clientIDs registered
    Enumeration e = _clientReg.elements();
    // Each recorded registration goes to the router as its own de-registration.
    while (e.hasMoreElements()) {
      XSTPClient client = (XSTPClient) e.nextElement();

      _err.logMessage(5, 3, "notifyRouterDeReg()", "sending router de-reg: " + client.getName());

      XSTPRegistration reg = new XSTPRegistration();
      reg.setRegAction(1);
      reg.addRegInfo(client);

      _server.getRouter().addToQueue(reg, this);
    }
    _clientReg.removeAllElements(); // remove all registrations as we no longer have a connection

    // try to clean up temporary durables
    if (_tempTopicDestination != null || _tempQueueDestination != null) {
      try {
        // The pause happens only when a temporary destination exists; an interrupt just ends it
        // early.
        Thread.sleep(1000);  // give the router time to handle the de-registrations first
      } catch (Exception ex) {
      }
    }

    // Only the most recently recorded temporary topic and queue are destroyed.
    if (_tempTopicDestination != null) {
      _server.getRouter().addToQueue(new InfoDestroyTopic(_tempTopicDestination), this);
    }
    if (_tempQueueDestination != null) {
      _server.getRouter().addToQueue(new InfoDestroyQueue(_tempQueueDestination), this);
    }

    // Close/free any resources held by driver
    _comDriver.close();

    // return to the client pool for re-use if accepted, otherwise shut down for good
    if (_server.addToClientPool(this)) {
      _err.logMessage(5, 3, "shutdown()", "going into pool");
    } else {
      _err.logMessage(5, 3, "shutdown()", "not needed in thread pool");

      super.shutdown();
    }

  }

  /**
   *  Determine whether the connection should quit.
   *  Shuts the connection down if the communication driver is no longer ready.
   *
   * @return    false while the communication driver is ready
   */
  protected synchronized boolean
  shouldQuit() {

    // Once the driver is no longer ready, the connection is shut down before the base class
    // decides whether to quit.
    if (!_comDriver.isReady()) {
      shutdown();
      return super.shouldQuit();
    }

    return false;
  }


  // ---------------------------------------------------------------------------

  /**
   * Handle messages sent from Router
   *
   * @param  source  Object that sent the data
   * @param  data    Actual Data object
   * @see            Open3ParticipantBase#handleData(Participant, XSTPData)
   * @see            XSTPData
   */
  protected void
  handleData(Participant source, XSTPData data) {

    _err.logMessage(5, 3, "handleData()", "received Data from server");

    _comDriver.send(data);
  }



  /**
   * Handle Registration objects sent from Router
   *
   * @param  source  Object that sent the data
   * @param  reg     Actual Reg object
   * @see            Open3ParticipantBase#handleRegistration(Participant,XSTPRegistration)
   * @see            XSTPRegistration
   */
  protected void
  handleRegistration(Participant source, XSTPRegistration reg) {

    _err.logMessage(5, 3, "handleRegistration()", "received Registration from server");
  }



  /**
   * Handle Information objects sent from Router
   *
   * @param  source  Object that sent the data
   * @param  info    Actual Info object
   * @see            Open3ParticipantBase#handleInformation(Participant,XSTPInformation)
   * @see            XSTPInformation
   */
  protected void
  handleInformation(Participant source, XSTPInformation info) {

    _err.logMessage(5, 3, "handleInformation()", "received Information from server");

    switch (info.getInformationType()) {
      case 3:
        _err.logMessage(5, 3, "handleInformation()", "registration accepted");
        InfoRegAccepted regAccInfo = (InfoRegAccepted) info.createXSTPInformation();
        // Accepted registrations are recorded so shutdown can de-register them; the information
        // itself goes to the client unchanged.
        Enumeration e = regAccInfo.getRegistrations().elements();
        while(e.hasMoreElements()){
          XSTPClient client = (XSTPClient)e.nextElement();
          _clientReg.addElement(client);
        }
        _comDriver.send(info);
        break;
      case 18:
        _err.logMessage(5, 4, "onXSTPInformation()", "a topic has been created");
        InfoTopicCreated infoTopicCreated = (InfoTopicCreated) info.createXSTPInformation();
        // Recorded only when the destination namespace equals this connection's current client ID;
        // a later creation replaces the earlier one.
        if (infoTopicCreated.getDestination().getNamespace().equals(_guid.toString())) {
          _tempTopicDestination = infoTopicCreated.getDestination();
        }
        _comDriver.send(info);
        break;
      case 19:
        _err.logMessage(5, 4, "onXSTPInformation()", "a queue has been created");
        InfoQueueCreated infoQueueCreated = (InfoQueueCreated) info.createXSTPInformation();
        if (infoQueueCreated.getDestination().getNamespace().equals(_guid.toString())) {
          _tempQueueDestination = infoQueueCreated.getDestination();
        }
        _comDriver.send(info);
        break;
      default:
        _err.logMessage(5, 3, "handleInformation()", "non-handled - passing to client");
        _comDriver.send(info);
    }



  }



  /**
   * Handle Request objects sent from Router
   *
   * @param  source  Object that sent the data
   * @param  request Actual Request object
   * @see            Open3ParticipantBase#handleRequest(Participant,XSTPRequest)
   * @see            XSTPRequest
   */
  protected void
  handleRequest(Participant source, XSTPRequest request) {

    _err.logMessage(5, 3, "handleRequest()", "received Request from server");

  }



  /**
   * Assign a new client ID to this connection.
   */
  public void
  resetClientID() {
    // The new ID is only local; the server is not told of the change here.
    _guid = new Open3GUID();
  }

  /**
   * Distribute the socket from which messages come from
   *
   * @param  socket       socket from which messages from the client come from
   * @return              result
   */
  public synchronized boolean
  setServerSocket(Socket socket) {

    _err.logMessage(5, 7, "setServerSocket()", "Starting receive thread");

    // Synchronized so that notify() below holds the monitor; false when the driver rejects the
    // socket or cannot start its receive thread.
    if(_comDriver.setSocket(socket)){
      try{
        _comDriver.start();
      }catch(XSTPException e){
        _err.logMessage(3, 7, "setServerSocekt", "Cannot start receive thread: " + e);
        return false;
      }

      // wake any thread waiting on this connection
      notify();

      return true;
    }else{
      return false;
    }
  }

  /**
   * verify username and password match the configured credentials
   *
   * @param username given by the client
   * @param password given by the client
   * @return boolean true for SUCCESS
   */

  private boolean
  checkUser(String username, String password)
  {
    if(username==null||password==null) {
      _err.logMessage(5, 3, "checkUser()", "username or password is null");
      return false;
    }

    // The password must equal the stored value exactly; an unknown user fails.
    if (_credentials.containsKey(username)) {

      if (_credentials.get(username).equals(password)) {
        return true;
      }
    }

    return false;
  }



}
