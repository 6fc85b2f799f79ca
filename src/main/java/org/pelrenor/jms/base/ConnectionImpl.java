/*
 * Implements a JMS connection that talks to a server through an XSTPDriver and registers itself as
 * that driver's message listener. The constructor runs the whole handshake inside one synchronized
 * block: connect, start the driver, wait for user verification, optionally move to a load-balanced
 * server, then obtain a client ID and the server instance number. Each wait is on this object's
 * monitor and is ended by a protected notify method that stores the awaited value and calls
 * notify. Connection state moves from INIT to STOPPED or STARTED and finally to CLOSED. Sessions
 * are kept by index in a vector, and at most one temporary queue and one temporary topic are
 * shared by all sessions.
 */
package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.queue.TemporaryQueueImpl;
import org.pelrenor.jms.topic.TemporaryTopicImpl;
import org.pelrenor.util.LinkedList;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.ClientConfig;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.driver.XSTPDriver;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.request.ReqDeleteTempQueue;
import org.pelrenor.xstp.message.request.ReqDeleteTempTopic;
import org.pelrenor.xstp.message.request.ReqNotifyStart;
import org.pelrenor.xstp.message.request.ReqNotifyStop;
import org.pelrenor.xstp.message.request.ReqSendClientID;
import org.pelrenor.xstp.message.request.ReqServerInstance;
import org.pelrenor.xstp.message.request.ReqTransport;

public abstract class ConnectionImpl extends ConnectionMessageHandler {

   /**
    * Initial connection state, before message delivery has been
    * started or stopped
    */
   public static final int INIT   = 0;
   /**
    * Internal connection state declaration for stopped message delivery
    */
   public static final int STOPPED = 1;
   /**
    * Internal connection state declaration for started message delivery
    */
   public static final int STARTED = 2;
    /**
    * Internal connection state declaration for the closed connection
    */
   public static final int CLOSED = 3;


  private Open3Error         _err       = new Open3Error("ConnectionImpl");
  private ClientConfig       _config    = null;
  /**
   * Current driver; connectToServer replaces it only after a new one connects, and the failure
   * paths close it and set it to null.
   */
  private XSTPDriver         _comDriver;
  private ExceptionListener  _listener  = null;
  private String             _clientID  = null;
  /**
   * Three-valued: null means the server has not answered yet, otherwise it holds the verdict set
   * by notifyUserResponse.
   */
  private Boolean            _userVerified = null;
  /**
   * A session's id is its position here; deregistering nulls the slot instead of removing it, so
   * the ids of later sessions never shift.
   */
  private Vector             _sessions  = new Vector(10, 10);
  /**
   * Session handlers waiting for the temporary queue or topic, answered in arrival order by
   * setTempDestination.
   */
  private LinkedList         _tempQueueWait = new LinkedList();
  private LinkedList         _tempTopicWait = new LinkedList();
  /**
   * The connection's single temporary queue and topic, or null when none has been created or the
   * last one was deleted.
   */
  private TemporaryQueueImpl _tempQueue = null;
  private TemporaryTopicImpl _tempTopic = null;
  /**
   * Read and written without a lock in several methods; only the notify methods, start, stop and
   * onException's wake-up touch it under the monitor.
   */
  private int                _state     = INIT;
  private String             _loadBalanceUrl = null;
  private String             _url = null;

  /**
   * Fallback credentials, replaced from the JMS config in the constructor and again by the
   * constructor arguments when either is non-null.
   */
  private String             _username  = "default-open3-user";
  private String             _password  = "secret-password";
  /**
   * In seconds; every wait multiplies it by 1000, so the default 30 gives a 30000 ms wait.
   */
  private int                _responseTimelimit = 30;
  private boolean            _loadBalance = false;


  public ConnectionImpl(String username,
                        String password,
                        String url,
                        ClientConfig cconf)
         throws JMSException
  {
    super(cconf);

    _config     = cconf;

    CoreComponent msgConf = null;
    CoreComponent jmsConf = null;

    // The message configuration goes to MessageImpl through a static call before any connection
    // work starts.
    msgConf = _config.getCoreComponent(ClientCoreComp.MESSAGE_CONFIG.toString());
    MessageImpl.setConfiguration(msgConf);

    CoreComponent conConf =
       _config.getCoreComponent(ClientCoreComp.CONNECTION_SETTINGS.toString());
    try {
      // Any missing or malformed setting surfaces as ConfigException and is rethrown as a
      // JMSException with the cause linked.
      _responseTimelimit = conConf.getParam(ConnectionSchema.RESPONSE_TIMEOUT).intValue();
      _loadBalance = conConf.getParam(ConnectionSchema.LOAD_BALANCE).booleanValue();

      jmsConf = _config.getCoreComponent(ClientCoreComp.JMS_CONFIG.toString());
      _username = jmsConf.getParam(JMSSchema.DEFAULT_USERNAME).stringValue();
      _password = jmsConf.getParam(JMSSchema.DEFAULT_PASSWORD).stringValue();

    } catch (ConfigException e) {
      JMSException ee = new JMSException("Could not extract config settings");
      ee.setLinkedException(e);
      throw ee;
    }
    try {
      // No driver exists before this call, so a failure here only marks the connection CLOSED and
      // rethrows.
      connectToServer(url);
    } catch (JMSException e) {
      _state = CLOSED;
      _err.logMessage(4, 
                      2, 
                    "ConnectionImpl()", 
                    "Initial Communication driver problem: " + e);
      throw e;
    }
    // Both values are replaced together, so supplying only a username leaves the password null
    // rather than falling back to the configured one.
    if ((username != null) || (password != null)) {
      // use the ones supplied in method call - NOT the configs !
      _username = username;
      _password = password;
    }
    // Holding the monitor from before the driver starts means any notify method, which also
    // synchronizes on this, cannot run until a wait releases the lock, so a fast server reply is
    // not lost before the wait begins.
    synchronized (this) {
      // Cleared so that only an answer to this start counts as verification.
      _userVerified = null;

      try {
        _comDriver.start();

      } catch (XSTPException e) {
        _state        = CLOSED;
        _url          = null;
        // Each failure path closes the driver quietly and nulls it, so a half-built connection
        // keeps no open socket.
        try {_comDriver.close();}catch(Exception ignore){}
        _comDriver    = null;
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "Communication driver problem");
        JMSException ee = new JMSException("Communication driver problems");
        ee.setLinkedException(e);
        throw ee;
      }

      // wait for user verification. Throws in case of problems !
      try {
        handleUserVerification();
        
      } catch (JMSException e) {
        _state        = CLOSED;
        _url          = null;
        try {_comDriver.close();}catch(Exception ignore){}
        _comDriver    = null;
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "User verification failed: " + e);
        throw e;
      }
      // A load-balancing failure is fatal only if it left the connection CLOSED, which happens
      // when the new driver failed to start or its user failed verification; otherwise the
      // existing driver is kept.
      if (_loadBalance) {
        try {
          handleLoadBalance();
        } catch (JMSException e) {
          if (_state == CLOSED) {
            _err.logMessage( 4, 
                             2, 
                             "ConnectionImpl()", 
                             "Load balancing attempt failed "
                              + "- connection closed: " + e);
            throw e;
          }
          _err.logMessage(4, 
                          2, 
                          "ConnectionImpl()", 
                          "Load balancing attempt failed - will continue: " + e);
        }
      }
   
 
      // A null ID asks the server to assign one; the state is still INIT, so setClientID accepts
      // the call.
      try {setClientID(null);}
      catch (JMSException e) {
        _state        = CLOSED;
        _url          = null;
        try {_comDriver.close();}catch(Exception ignore){}
        _comDriver    = null;
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "Error obtaining clientID: " + e);
        throw e;
      }
      // obtain the server's instance number
      try { handleServerInstance();}
      catch (JMSException e) {
        _state        = CLOSED;
        _url          = null;
        try {_comDriver.close();}catch(Exception ignore){}
        _comDriver    = null;
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "Obtani server instance number failed: " + e);
        throw e;
      }
    }
  }


  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    // Setting or reading the listener is refused once the connection is closed.
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
    _listener = listener;
  }



  /**
   * Alg:
   *   0. If state == CLOSED throw Illegal...
   *   1. if state != INIT throw Illegal...
   *   2. store _client
   *   3. _client = null
   *   4. Send ClientID request
   *   5. wait until !null or timeout
   *   6. if (null) _client = stored. throw JMSException
   *   7. if the server assigned another ID than requested throw InvalidClientID...
   */
  public synchronized void setClientID(String ID)
    throws JMSException
  {
    // Synchronized so that wait is legal and notifyClientID's update is seen once the wait
    // returns.
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
    if (_state != INIT)
      throw new javax.jms.IllegalStateException("clientID already established");

    // Kept so that a timeout or an interrupt restores the previous ID instead of leaving it null.
    String storedID = _clientID;

    _clientID = null;
    // alg point 4
    sendRequest(new ReqSendClientID(ID));

    try {
      // Any notify on this ends the wait early; the null check below decides the outcome, and a
      // server reply of null also ends here as a timeout.
      wait(_responseTimelimit * 1000);
    } catch (InterruptedException e) {
      _clientID = storedID;
      _err.logMessage(4, 
                      2, 
                      "setClientID()", 
                      "Interrupted while waiting for clientID");
      throw new JMSException("Interrupted while waiting for clientID");

    }
    if (_clientID == null) {
      _clientID = storedID;
      _err.logMessage(4, 
                      2, 
                      "setClientID()", 
                      "Time-out while waiting for clientID");
      throw new JMSException("Time-out while waiting for clientID");
    }
    // A server that answers with a different ID leaves its value stored and still fails; for
    // example, requesting A and getting B sets _clientID to B and throws InvalidClientIDException.
    if ((ID != null) && !(_clientID.equals(ID))) {
      throw new InvalidClientIDException("ClientID [" + ID
                                 + "] was rejected by the server");
    }
  }



  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
    // A new metadata object is returned on each call.
    return new ConnectionMetaDataImpl();
  }



  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
    return _listener;
  }


  public String getClientID()
    throws JMSException
  {
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
    return _clientID;
  }


  /**
   * Algorithm
   * 0. If state == CLOSED throw Illegal...
   * 0. If state != STARTED just exit - stopped is ok
   * 1. stop all sessions in order; if one fails, restart the ones
   *    stopped before it and rethrow
   * 2. Send stop request
   * 3. wait until stopped or timeout
   */
  public void stop()
    throws JMSException
  {
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");

    // Only a started connection does any work; INIT and STOPPED return at once without contacting
    // the server.
    if (_state == STARTED) {
      // stop all active sessions, restarting the already stopped ones
      // if one of them fails
      Enumeration iter = _sessions.elements();
      SessionImpl session = null;
      while (iter.hasMoreElements()) {
        session = (SessionImpl)iter.nextElement();
        if (session != null) {
          // Sessions are stopped in vector order, and a failure must undo the ones already
          // stopped.
          try { session.stop(); }
          catch (JMSException e) {
            // Restarts, by identity comparison, every session before the failing one, then
            // rethrows; with sessions 0, 1 and 2 and a failure at 2, sessions 0 and 1 are started
            // again.
            Enumeration it = _sessions.elements();
            SessionImpl ss = null;
            while (it.hasMoreElements()) {
              ss = (SessionImpl)it.nextElement();
              if (session == ss)
                break;
              if (ss != null) ss.start();
            }
            throw e;
          }
        }
      }
      // send stop data notification !
      sendRequest(new ReqNotifyStop());
      synchronized (this) {
        // notifyDataStopped may already have run before the lock was taken, so the wait is skipped
        // when the state is already STOPPED.
        if (_state != STOPPED) {
          // wait until stopped -
          try {
            wait(_responseTimelimit * 1000);
          } catch (InterruptedException e) {
            _err.logMessage(4, 
                            2, 
                            "stop()", 
                            "Interrupted while waiting for data stop");
            throw new JMSException("Interrupted while waiting for data stop");
          }
          // A wait ended by timeout, or by onException closing the connection, leaves the state
          // other than STOPPED and fails here.
          if (_state != STOPPED) {
            _err.logMessage(4, 
                            2, 
                            "stop()", 
                            "Time-out while waiting for data stop");
            throw new JMSException("Time-out while waiting for data stop");
          }
        }
      }
    }
  }


  /**
   * Algorithm
   * 0. If state == CLOSED throw Illegal exception
   * 0. If state != STOPPED just exit - started is ok
   * 1. If state == INIT set it to STOPPED (this is for auto starts)
   * 2. Send start request
   * 3. wait until started or timeout
   * 4. start all sessions
   */
  public void start()
    throws JMSException
  {
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");

    // A connection not yet used counts as stopped, so its first start sends the start request.
    if (_state == INIT) _state = STOPPED;
    if (_state == STOPPED) {
      // send data start !
      sendRequest(new ReqNotifyStart());

      // proceed -
      synchronized (this) {
        // As in stop, the server's confirmation may already have arrived, so the wait is skipped
        // when the state is already STARTED.
        if (_state != STARTED) {
          // wait until started -
          try {
            wait(_responseTimelimit * 1000);
          } catch (InterruptedException e) {
            _err.logMessage(4, 
                            2, 
                            "start()", 
                            "Interrupted while waiting for data start");
            throw new JMSException("Interrupted while waiting for data start");
          }
          if (_state != STARTED) {
            _err.logMessage(4, 
                            2, 
                            "start()", 
                            "Time-out while waiting for data start");
            throw new JMSException("Time-out while waiting for data start");
          }
        }
      }
      // start all sessions
      Enumeration iter = _sessions.elements();
      SessionImpl session = null;
      while (iter.hasMoreElements()) {
        session = (SessionImpl)iter.nextElement();
        if (session != null) session.start();
      }
    }
  }


  /**
   * Algorithm:
   * 0. If state != CLOSED just go on, else exit (done)
   * 1. stop the connection (ignore illegal state exceptions)
   * 2. close all sessions
   * 3. Set state to CLOSED
   * 4. close linked driver
   */
  public void close()
    throws JMSException
  {
    if (_state != CLOSED) {
      // A closed state makes stop throw IllegalStateException; it and any other stop failure are
      // ignored here so close keeps going.
      try { stop(); } catch (javax.jms.IllegalStateException ignored) {
      } catch (JMSException e) {
        _err.logMessage(4, 
                        2, 
                        "close()", 
                        "Could not stop connection: " + e);
      }
      // Sessions are closed before the state becomes CLOSED.
      Enumeration iter = _sessions.elements();
      SessionImpl session = null;
      while(iter.hasMoreElements()) {
        session = (SessionImpl)iter.nextElement();
        if (session != null) session.close();
      }
      // Set only after sessions are closed and before the driver closes, so a second close does
      // nothing.
      _state = CLOSED;
      _url   = null;
      _comDriver.close();
    }
  }


  /**
   * Alg:
   *
   *  0. If state is already CLOSED only log the exception
   *  1. log exception
   *  2. close all sessions
   *  3. state = CLOSED
   *  4. notify all waiting threads
   *  5. if an exception listener is set, call it
   */
  public void onException(Exception e)
  {
    // A first failure closes all sessions and marks the connection CLOSED; later reports are only
    // logged at a lower level.
    if (_state != CLOSED) {
      _err.logMessage(3, 
                      8, 
                      "onException()", 
                      "connection exception: " + e);

      Enumeration iter = _sessions.elements();
      SessionImpl session = null;
      while(iter.hasMoreElements()) {
        session = (SessionImpl)iter.nextElement();
        if (session != null) {
          // fastClose is tried first; if it throws, a normal close is attempted, and a second
          // failure is logged so the loop reaches the rest of the sessions.
          try {session.fastClose();}
          catch (Exception fastCloseError) {
            _err.logMessage(4, 
                            8, 
                            "onException()", 
                            "Could not fast close session: " + fastCloseError);
            try { session.close(); }
            catch (Exception closeError) {
              _err.logMessage(3, 
                              8, 
                              "onException()", 
                              "Could not close session: " + closeError);
            }
          }
        }
      }
      _state = CLOSED;
      // notifyAll wakes every thread blocked in start, stop, setClientID or the handshake waits;
      // each then finds its condition unmet, and handleUserVerification reports the closed
      // connection.
      synchronized (this) { notifyAll(); }
    } else {
      _err.logMessage(5, 
                      8, 
                      "onException()", 
                      "reporting expected connection exception: " + e);
    }
    // The listener is called in both branches; non-JMS exceptions are wrapped in a JMSException
    // carrying their toString text.
    if (_listener != null) {
      if (e instanceof JMSException)
        _listener.onException((JMSException)e);
      else
        _listener.onException(new JMSException(e.toString()));
    }
  }








  // registers a session and returns its index
  public int registerSession(SessionImpl session)
  {
    int pos;
    // Adding and reading the size under one lock ensures the returned index is the slot just
    // filled; with three slots, including nulled ones, the new session gets 3.
    synchronized (_sessions) {
      _sessions.addElement(session);
      // return the element's position !
      pos = _sessions.size() -1;
    }
    _err.logMessage(5, 
                    4, 
                    "registerSession()", 
                    "adding session: " + pos);
    return pos;
  }



  // frees the slot of the session with the given index
  public void deregisterSession(int sessionID)
  {
    // The slot is nulled rather than removed, so iteration elsewhere skips it and later indices
    // stay valid.
    _sessions.setElementAt(null, sessionID);
    _err.logMessage(5, 
                    4, 
                    "deregisterSession()", 
                    "removing session: " + sessionID);
  }



  /**
   * This will create an XSTPMessage and send directly to the server
   */
  public void registerConsumer( int sessionID,
                                int consumerID,
                                Destination dest,
                                boolean noLocal,
                                String subscrName,
                                int type,
                                String selector)
  {
    // The consumer is identified to the server by client ID, session index and consumer index
    // together.
    XSTPSuperID superID = new XSTPSuperID( _clientID, sessionID, consumerID);

    int nolocal_t = XSTPClient.IDX_CP_STANDARD;
    if (noLocal) nolocal_t = XSTPClient.IDX_CP_NOLOCAL;

    // The destination must be a DestinationImpl; a null destination is sent as a null XSTP
    // destination.
    XSTPDestination xdest = null;
    if (dest != null)
      xdest = ((DestinationImpl)dest).getXSTPDestination();

    // fixed placeholder name and namespace
    String name = null;
    String ns   = null;

    ns = "NO-namespace";
    name = "NO-name";
    XSTPClient client = new XSTPClient( name,
                                        ns,
                                        type,
                                        nolocal_t,
                                        subscrName,
                                        _username,
                                        superID,
                                        xdest,
                                        selector );
    // The registration is sent straight to the driver, bypassing sendRequest and its temporary
    // destination handling, so it sets the user itself.
    XSTPRegistration reg = new XSTPRegistration();
    reg.setJMSXUserID(_username);
    reg.setRegAction(XSTPRegistration.IDX_ACT_ADD);
    reg.addRegInfo(client);

    _err.logMessage(5, 
                    4, 
                    "registerConsumer()", 
                    "consumer info: "
                      + sessionID + "/" + consumerID
                      + ", dest = " + dest +", noLocal = " + noLocal
                      + ", durableName = " + subscrName
                      + ", type = " + type + ", selector = " + selector);

    // send it !!!
    _comDriver.send(reg);
  }







  public void deregisterConsumer(int sessionID,
                                 int consumerID,
                                 Destination dest,
                                 String subscrName,
                                 int type)
  {
    // Removal on a closed connection is silently skipped, unlike registration, which does not
    // check the state.
    if (_state == CLOSED) return;

    XSTPSuperID superID = new XSTPSuperID( _clientID, sessionID, consumerID);

    XSTPDestination xdest = null;
    if (dest != null)
      xdest = ((DestinationImpl)dest).getXSTPDestination();

    // fixed placeholder name and namespace
    String name = null;
    String ns   = null;

    ns = "NO-namespace";
    name = "NO-name";
    // A removal carries no noLocal value and no selector.
    XSTPClient client = new XSTPClient( name,
                                        ns,
                                        type,
                                        XSTPClient.VAL_CLNT_NOVALUE,
                                        subscrName,
                                        _username,
                                        superID,
                                        xdest,
                                        null );
    XSTPRegistration reg = new XSTPRegistration();
    reg.setJMSXUserID(_username);
    reg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);
    reg.addRegInfo(client);

    _err.logMessage(5, 
                    4, 
                    "deregisterConsumer()", 
                    "consumer info: "
                      + sessionID + "/" + consumerID
                      + ", dest = " + dest 
                      + ", durableName = " + subscrName
                      + ", type = " + type);

    // send it !!!
    _comDriver.send(reg);
  }



  /**
   * Sends a request; temporary destination requests are answered directly
   * if the destination already exists, otherwise the handler waits for it
   */
  public void sendRequest(XSTPRequest req, SessionMessageHandler sessionState)
  {
    if (req == null) throw new NullPointerException("Cannot send null message");
    // When the temporary destination already exists, the caller is answered at once and no request
    // reaches the server.
    if( req.getRequestType() == XSTPRequest.IDX_RID_CREATE_TEMP_QUEUE)
    {
      synchronized(this)
      {
        if (_tempQueue != null)
        {
          // A failure to notify the session is logged, and the request is still not sent.
          try{ sessionState.getStateMachine().notifyStateResponse(SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(true, _tempQueue));}
          catch (Exception e)
          {
            _err.logMessage( 3, 
                             8, 
                             "sendRequest()", 
                             "Could not notify client of temp dest: " + e);
          }
          return;
        } else _tempQueueWait.add( sessionState);
      }
    }
    else if( req.getRequestType() == XSTPRequest.IDX_RID_CREATE_TEMP_TOPIC)
    {
      synchronized(this)
      {
        if (_tempTopic != null)
        {
          try{ sessionState.getStateMachine().notifyStateResponse(SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(true, _tempTopic));}
          catch (Exception e)
          {
            _err.logMessage( 3, 
                             8, 
                             "sendRequest()", 
                             "Could not notify client of temp dest: " + e);
          }
          return;
        } else _tempTopicWait.add( sessionState);
      }
    }
    ((XSTPMessage)req).setJMSXUserID(_username);
    _comDriver.send(req);
  }


  public void send(Message message)
    throws JMSException
  {
    if (Open3Error.isLevelEnabled(5, 2))
      _err.logMessage(5, 
                      2, 
                      "send()", 
                      "sending message");
    // Sending marks an unused connection as used, as useConnection does.
    if (_state == INIT) _state = STOPPED;

    try {
      MessageImpl mimpl = (MessageImpl)message;
      ((XSTPMessage)(mimpl.getXSTPMessage())).setJMSXUserID(_username);
      // A message whose XSTP state is -1 keeps it; any other state is replaced with
      // VAL_O3STATE_LOCAL.
      if (((XSTPMessage)mimpl.getXSTPMessage()).getState() != -1)
        ((XSTPMessage)(mimpl.getXSTPMessage())).setState(XSTPMessage.VAL_O3STATE_LOCAL);
      // The client ID is stamped and onSend runs before the driver sees the message; a
      // JMSException from either is logged and rethrown, so nothing is sent.
      mimpl.setClientID(_clientID);
      mimpl.onSend();
    } 
    catch (JMSException e) 
    {
      _err.logMessage(3, 
                      2, 
                      "send()", 
                      "error sending message: " + e);
      throw e;
    }

    _comDriver.send(message);
  }

  public void deleteTemporaryDestination(DestinationImpl dest)
    throws JMSException
  {
    // Only this connection's own temporary objects, compared by identity, may be deleted; the
    // field is cleared later by clearTempDestination once the server confirms.
    if (dest instanceof TemporaryTopic)
    {
      if (dest == _tempTopic)
      {
        sendRequest(new ReqDeleteTempTopic(_clientID));
      }
      else
        throw new JMSException("Referenced Temporary Topic does not exist within this connection");
    } 
    else if (dest instanceof TemporaryQueue)
    {
      if (dest == _tempQueue)
      {
        sendRequest(new ReqDeleteTempQueue(_clientID));
      } 
      else
        throw new JMSException("Referenced Temporary Queue does not exist within this connection");
    } 
    else
      throw new JMSException("Illegal destination type - not temporary");
  }

  public void useConnection() throws JMSException
  {
    // The INIT change comes first, so a closed connection is never moved out of CLOSED.
    if (_state == INIT) {_state = STOPPED;}
    if (_state == CLOSED)
      throw new javax.jms.IllegalStateException("connection is closed");
  }

  public ClientConfig getConfig()
  {
    return _config;
  }

  public int getState()
  {
    return _state;
  }
  
  public int getResponseTimelimit()
  {
    return _responseTimelimit;
  }

  public void sendInformation(XSTPInformation infoMsg)
  {
    if (infoMsg == null) throw new NullPointerException("Cannot send null message");
    ((XSTPMessage)infoMsg).setJMSXUserID(_username);
    _comDriver.send(infoMsg);
  }


  public void sendRequest(XSTPRequest reqMsg)
  {
    sendRequest( reqMsg, null);
  }

  public byte[] getServerInetAddress() {
    // Raw address bytes of the driver's connected socket: four for IPv4 and sixteen for IPv6.
    return _comDriver.getSocket().getInetAddress().getAddress();
  }

  
  public int getServerPort() {
    return _comDriver.getSocket().getPort();
  }

  
  public String getServerUrl() {
    // Null once the connection is closed or the handshake failed.
    return _url;
  }

  // hands the created temporary destination (or the failure) to the waiting sessions
  protected void setTempDestination(XSTPDestination xdest, boolean failed)
  {
    synchronized(this)
    {
      // On success the temporary object is created once here and every waiting session receives
      // that same object.
      if( xdest.getType() == XSTPDestination.IDX_DT_TEMP_TOPIC)
      {
        if (!failed) _tempTopic = new TemporaryTopicImpl(this, xdest);
        while(_tempTopicWait.size() != 0)
        {
          // Each queued entry is used as a SessionImpl.
          SessionImpl pendingSession = (SessionImpl)_tempTopicWait.getFirst();
          try{
            if (failed)
              pendingSession.getStateMachine().notifyStateResponse( SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(false));
            else
              pendingSession.getStateMachine().notifyStateResponse( SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(true, _tempTopic));
          }
          catch (JMSException e)
          {
            _err.logMessage( 4, 
                             8, 
                             "onXSTPInformation()", 
                             "Could not notify session of temp topic: " + e);
          }
          // The head is removed even when notifying it failed, so one bad session cannot stall the
          // sessions queued behind it.
          _tempTopicWait.removeFirst();
        }
      }
      else if( xdest.getType() == XSTPDestination.IDX_DT_TEMP_QUEUE)
      {
        // On failure the field stays as it was, and every waiting session gets a negative answer.
        if (!failed) _tempQueue = new TemporaryQueueImpl(this, xdest);
        while(_tempQueueWait.size() != 0)
        {
          SessionImpl pendingSession = (SessionImpl)_tempQueueWait.getFirst();
          try{
            if (failed)
              pendingSession.getStateMachine().notifyStateResponse( SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(false));
            else
              pendingSession.getStateMachine().notifyStateResponse( SessionStateMachine.TEMP_DEST_WAIT, new SessionStateData(true, _tempQueue));
          }
          catch (JMSException e)
          {
            _err.logMessage( 4, 
                             8, 
                             "onXSTPInformation()", 
                             "Could not notify session of temp queue: " + e);
          }
          _tempQueueWait.removeFirst();
        }
      }
    }
  }

  protected void clearTempDestination(int tempType, boolean failed)
  {
    synchronized(this)
    {
      if (tempType == XSTPDestination.IDX_DT_TEMP_TOPIC)
      {
       // A failed delete keeps the temporary object and hands it the error; only a successful
       // delete clears the field, so the next create request goes to the server.
       if (_tempTopic!= null) 
        {
          if (failed)
          {
            _tempTopic.notifyDeleteResponse(new JMSException("Temporary Topic Removal Error"));
          }
          else
          {
            _tempTopic.notifyDeleteResponse( null);
            _tempTopic = null;
          }
        }
        else 
          _err.logMessage( 4, 
                           4, 
                           "clearTemptDestination()", 
                           "Unexpected Topic Destroy notification - temp not set");
      }
      else if (tempType == XSTPDestination.IDX_DT_TEMP_QUEUE)
      {
       if (_tempQueue != null) 
        {
          if (failed)
          {
            _tempQueue.notifyDeleteResponse(new JMSException("Temporary Queue Removal Error"));
          }
          else
          {
            _tempQueue.notifyDeleteResponse( null);
            _tempQueue = null;
          }
        }
        else 
          _err.logMessage( 4, 
                           4, 
                           "clearTemptDestination()", 
                           "Unexpected Queue Destroy notification - temp not set");
      }
    }
  }


  /**
   * Returns the session registered at the given index, or null if there
   * is no such index
   */
  protected SessionImpl obtainSession( int sessionID)
  {
    SessionImpl sessionObj = null;
    try {
      // Both an index past the end and a deregistered slot give null; the caller must check for
      // it.
      sessionObj = (SessionImpl)_sessions.elementAt(sessionID);
    } catch (ArrayIndexOutOfBoundsException i) {
      _err.logMessage(4, 
                      8, 
                      "onXSTPData()", 
                      "requested non-existent session [" + sessionID + "]");
      sessionObj = null;
    }
    return sessionObj;
  }


  protected void notifyDataStopped()
  {
    synchronized(this) 
    { 
      // A late reply on a closed connection must not revive its state, so it is only logged.
      if (_state != CLOSED) 
      {
        _state = STOPPED;
        // notify wakes a single waiter, the start or stop call blocked on this monitor.
        notify();
      }
      else
        _err.logMessage(4, 
                        4, 
                        "notifyDataStopped()", 
                        "Data stop notification while connectin is closed");
    }
  }

  protected void notifyDataStarted()
  {
    synchronized(this) 
    { 
      if (_state != CLOSED) 
      {
        _state = STARTED; 
        notify(); 
      }
      else
        _err.logMessage(4, 
                        4, 
                        "notifyDataStopped()", 
                        "Data start notification while connectin is closed");
    }
  }


  protected void notifyClientID(String clientID)
  {
    synchronized(this) 
    {
      // The waiter is notified even when the server sent null, so setClientID wakes at once and
      // reports the missing ID instead of waiting out the full timeout.
      if (clientID != null) _clientID = clientID;
      else
        _err.logMessage(3, 
                        4, 
                        "notifyClientID()", 
                        "Server supplied clientID was not set");
      notify();
    }
  }

  
  

  protected void notifyLoadBalanceUrl(String url)
  {
    synchronized(this) 
    {
      // Stored unchecked; handleLoadBalance treats null as no answer.
      _loadBalanceUrl = url;
      notify();
    }
  }

  protected void notifyUserResponse(boolean valid)
  {
    synchronized(this) 
    {
      // Any stored value, true or false, tells handleUserVerification that the server has
      // answered.
      _userVerified = new Boolean(valid);
      notify();
    }
  }


  protected String getUsername(){ return _username;}



  protected String getPassword(){ return _password;}



  /**
   * The caller must already hold this object's monitor and must have reset _userVerified to null
   * before starting the driver.
   */
  private void handleUserVerification() throws JMSException
  {
    try {
      wait(_responseTimelimit * 1000);
    } catch (InterruptedException e) {
      _err.logMessage(4, 
                      2,
                      "ConnectionImpl()", 
                      "Interrupted while waiting for user verification");
      throw new JMSException("Interrupted while waiting for user verification");
    }
    // Null after the wait is either a close by onException, which sets CLOSED and calls notifyAll,
    // or a plain timeout; the two get different messages.
    if (_userVerified == null) {
      if (_state == CLOSED) {
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "Connection closed while waiting for verification");
        throw new JMSException("Connection closed while waiting for verification");
      } else {
        _err.logMessage(4, 
                        2, 
                        "ConnectionImpl()", 
                        "Time-out while waiting for user verification");
        throw new JMSException("Time-out while waiting for user verification");
      }
    }  else if (_userVerified.booleanValue() == false) {
      _err.logMessage(4, 
                      2, 
                      "ConnectionImpl()", 
                      "User verification failed. Invalid username/password.");
      // An explicit refusal is raised as a JMSSecurityException rather than a plain JMSException.
      throw new JMSSecurityException("User verification failed. Invalid username/password.");
    } else {
      _err.logMessage(5, 
                      2, 
                      "ConnectionImpl()", 
                      "User verified");
    }
  }




  private void handleServerInstance() throws JMSException
  {
    sendRequest( new ReqServerInstance());

    try {
      wait( _responseTimelimit * 1000);
    } 
    catch (InterruptedException e) 
    {
      _err.logMessage( 4, 
                       2, 
                       "ConnectionImpl()", 
                       "Interrupted while waiting for server instance number");
      throw new JMSException("Interrupted while waiting for server instance number");
    }
    // getInstanceNum must be above zero; a timeout, or a wake-up before the reply arrives, ends
    // here.
    if ( getInstanceNum() <= 0) 
    {
      _err.logMessage(4, 
                      2, 
                      "ConnectionImpl()", 
                      "Server instance number not obtained.");
      throw new JMSException("Server instance number not obtained.");
    }
  }



  /**
   * Asks the server for a load balance url and, if it differs from the
   * current one, reconnects to it and verifies the user again
   */
  private void handleLoadBalance() throws JMSException
  {
    String transportName = _comDriver.getTransportName();
    // A driver without a transport name is left as it is, with no request sent.
    if (transportName == null) return;
    
    sendRequest( new ReqTransport(transportName));

    try {
      wait( _responseTimelimit * 1000);
    } 
    catch (InterruptedException e) 
    {
      _err.logMessage( 4, 
                       2, 
                       "handleLoadBalance()", 
                       "Interrupted while waiting for load balance url");
      throw new JMSException("Interrupted while waiting for load balance url");
    }
    
    // No URL after the wait means a timeout or an early wake-up; the constructor logs this and
    // keeps the current connection.
    if ( _loadBalanceUrl == null) 
    {
      _err.logMessage(4, 
                      2, 
                      "handleLoadBalance()", 
                      "Load balance url not obtained.");
      throw new JMSException("Load balance url not obtained.");
    }
  
    // The server pointing back at the current URL means no move is needed.
    if (_loadBalanceUrl.equals(_url)) return;
    
    try {
      // connectToServer replaces the driver only on success, so on failure the old driver stays in
      // use and the state is not CLOSED.
      connectToServer(_loadBalanceUrl);
    } catch (JMSException e) {
      _err.logMessage(4, 
                      2, 
                    "ConnectionImpl()", 
                    "Initial Communication driver problem: " + e);
      throw e;
    }
    // The new driver has to pass user verification on its own, so the earlier answer is discarded
    // before it starts.
    _userVerified = null;

    try {
      _comDriver.start();

    } catch (XSTPException e) {
      // From here on the old driver is already closed, so a failure must mark the connection
      // CLOSED for the constructor to give up.
      _state        = CLOSED;
      _url          = null;
      try {_comDriver.close();}catch(Exception ignore){}
      _comDriver    = null;
      _err.logMessage(4, 
                      2, 
                      "ConnectionImpl()", 
                      "Communication driver problem");
      JMSException ee = new JMSException("Communication driver problems");
      ee.setLinkedException(e);
      throw ee;
    }

    // wait for user verification. Throws in case of problems !
    try {
      handleUserVerification();

    } catch (JMSException e) {
      _state        = CLOSED;
      _url          = null;
      try {_comDriver.close();}catch(Exception ignore){}
      _comDriver    = null;
      _err.logMessage( 4, 
                       2, 
                       "ConnectionImpl()", 
                       "User verification failed: " + e);
      throw e;
    }
  }




  private void connectToServer(String url) throws JMSException
  {
    XSTPDriver oldCom = null;
    XSTPDriver newCom = null;
    try {
      // The new driver is fully configured, with this connection as its listener, before it tries
      // to connect.
      newCom = new XSTPDriver();
      CoreComponent driverConf = _config.getCoreComponent(ClientCoreComp.DRIVER.toString());
      newCom.setConfiguration(driverConf);
      newCom.setXSTPMessageListener(this);

      // setURL reports failure by returning false, which is turned into the same exception path as
      // a driver error.
      if (!newCom.setURL(url)) {
        throw new XSTPException("Connection with [" + url + "] failed.");
      }

    } catch (XSTPException e) {
      // The half-built driver is closed quietly so the failure leaves nothing open.
      try {newCom.close();} catch (Exception ignore) {}
      _err.logMessage(4, 
                      2, 
                    "ConnectionImpl()", 
                    "Communication driver problem connecting to [" + url + "]");
      JMSException ee = new JMSException("Communication driver problem connecting to [" + url + "]");
      ee.setLinkedException(e);
      throw ee;
    }
    // The swap happens only after a successful connect; the previous driver, if any, is closed
    // afterwards and any error from it is ignored.
    oldCom = _comDriver;
    _comDriver = newCom;
    _url = url;
    if (oldCom != null) {
      try {oldCom.close();} catch (Exception ignore) {}
    }
  }

} // END CLASS DEFINITION
