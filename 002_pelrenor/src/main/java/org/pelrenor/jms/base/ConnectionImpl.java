package org.pelrenor.jms.base;

import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;

import org.pelrenor.jms.message.BytesMessageImpl;
import org.pelrenor.jms.message.MapMessageImpl;
import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.message.ObjectMessageImpl;
import org.pelrenor.jms.message.StreamMessageImpl;
import org.pelrenor.jms.message.TextMessageImpl;
import org.pelrenor.jms.queue.TemporaryQueueImpl;
import org.pelrenor.jms.topic.TemporaryTopicImpl;
import org.pelrenor.jmsx.message.BrowserMessageImpl;
import org.pelrenor.jmsx.message.DirMonitorMessageImpl;
import org.pelrenor.jmsx.message.MonitorMessageImpl;
import org.pelrenor.jmsx.message.XMLMessageImpl;
import org.pelrenor.util.LinkedList;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.ClientConfiguration;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.driver.XSTPDriver;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoInvalidDest;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoQueueCreated;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoTopicCreated;
import org.pelrenor.xstp.message.information.InfoValidDest;
import org.pelrenor.xstp.message.request.ReqNotifyStart;
import org.pelrenor.xstp.message.request.ReqNotifyStop;
import org.pelrenor.xstp.message.request.ReqSendClientID;
import org.pelrenor.xstp.message.request.ReqVerifyUser;

/** Connection class for JMS
 */
public abstract class ConnectionImpl implements Connection, 
                                                XSTPMessageListener, 
                                                Remote
{
    private Open3Error _err = new Open3Error("ConnectionImpl");

    private ClientConfiguration _config = new Open3Config().getClientConfig();
    private XSTPDriver _comDriver;
    private ExceptionListener _listener = null;
    private String _clientID = null;
    private Boolean _userVerified = null;
    private Vector _sessions = new Vector(10, 10); 

    private String _username = "default-open3-user";
    private String _password = "secret-password";

    protected int _responseTimelimit = 30;

    private LinkedList _tempQueueWait = new LinkedList();
    private LinkedList _tempTopicWait = new LinkedList();
    private int _tempQueueCount = 0;
    private int _tempTopicCount = 0;
    private TemporaryQueueImpl _tempQueue = null;
    private TemporaryTopicImpl _tempTopic = null;


    /* constants for status of connection */
    public static final int INIT    = 0;
    public static final int STOPPED = 1;
    public static final int STARTED = 2;
    public static final int CLOSED  = 3;

    private int _state = INIT;






    private ConnectionImpl()
    {
        /* do nothing */
    }


    /** Establish a connection with the server at <code>url</code> with the
     *  given <code>username</code> and <code>password</code> using the
     *  given <code>driver</code>.  The driver is configured from the
     *  communication settings of <code>config</code>:
     *  <code>socket-timeout</code>, <code>invalid-char-limit</code>,
     *  <code>read-size-limit</code>, <code>message-parser</code> and
     *  <code>read-loop-interval</code>.  <code>response-timelimit</code>
     *  gives the number of seconds to wait for each server response while
     *  the connection is being established.
     *
     * @param     username the username for the connection; if both username
     *            and password are null, the configured defaults are used
     * @param     password the password for the username on the given connection
     * @param     driver name of the driver class to use to establish a
     *            connection, read and send messages.
     * @param     url URL to which we will connect
     * @param     config client configuration for the connection
     *
     * @exception JMSException if the connection could not be established or if 
     *            the responses required for connection creation are not 
     *            received in time
     */
    public ConnectionImpl(String username, String password, 
                          String driver, String url, 
                          ClientConfiguration config) throws JMSException
    {
        Properties props;

        /* set the config */
        _config = config;

        props = new Properties();
        Properties commConfig = _config.getCommunicationConfig();

        /* prepare the properties for the driver */
        props.put("socket-timeout", 
                           commConfig.getProperty("socket-timeout"));
        props.put("invalid-char-limit", 
                           commConfig.getProperty("invalid-char-limit"));
        props.put("read-size-limit", 
                           commConfig.getProperty("read-size-limit"));
        props.put("message-parser", 
                           commConfig.getProperty("message-parser"));
        props.put("read-loop-interval", 
                           commConfig.getProperty("read-loop-interval"));

        /* set the defaults in the messages */
        MessageImpl.setDefaults(_config.getMessageConfig());

        /* set up the configuration aspects for time-outs (response etc.) */
        _responseTimelimit = Integer.valueOf(commConfig.getProperty("response-timelimit")).intValue();

        //check for defaults for username and password
        _username = _config.getJMSConfig().getProperty("default-username");
        _password = _config.getJMSConfig().getProperty("default-password");

        //attempt to establishing the connection to the given URL
        try
        {
            //create the communication driver for this connection
            _comDriver = new XSTPDriver();

            //send it the properties
            _comDriver.setProperties(props);

            //configure communication driver - socket
            _comDriver.setDriver(driver);

            //register as an XSTPMessageListener
            _comDriver.setXSTPMessageListener(this);

            //connect driver to the provided URL
            _comDriver.setURL(url);

            //start driver (process only the connection)
            _comDriver.start();
        }
        catch (XSTPException xe)
        {
            // The driver may be partly started. Closing it is attempted and any failure is
            // ignored, so the original XSTPException is what gets linked to the thrown
            // JMSException.
            _state = CLOSED;
            try
            {
                _comDriver.close();
            }
            catch (Exception ie)
            {
                // do nothing
            }
            _comDriver = null;
            _err.logMessage(4, 2, "ConnectionImpl()", 
                                  "Communication driver problem");
            JMSException je = 
                         new JMSException("Communication driver problems");
            je.setLinkedException(xe);
            throw je;
        }


        //attempt to verify user with set username and password
        synchronized (this)
        {
            // The flag is reset under the lock before the request is sent. A reply can only be
            // applied once this thread waits and releases the lock, so the notify cannot be lost.
            _userVerified = null;
            //check if the username and password were provided
            if (!(username == null && password == null))
            {
                _username = username;
                _password = password;
            }

            _comDriver.send(new ReqVerifyUser(_username, _password));

            try
            {
                // The limit is in seconds, so a value of 30 waits up to 30000 ms. The wait can
                // also end early on a spurious wakeup or on any notify, so the result is judged
                // only by the flag that follows.
                wait(_responseTimelimit * 1000);
            }
            catch (InterruptedException ie)
            {
                _state = CLOSED;
                try
                {
                    _comDriver.close();
                }
                catch (Exception xe)
                {
                    // do nothing
                }
                _comDriver = null;
                _err.logMessage(4, 2, "ConnectionImpl()", 
                                       "Interrupted while waiting for user verification");
                throw new JMSException("Interrupted while waiting for user verification");
            }
            // No answer within the limit closes the driver and the connection before throwing. A
            // failed constructor never leaves a live socket.
            if ( _userVerified == null )
            {
                _state = CLOSED;
                try
                {
                    _comDriver.close();
                }
                catch (Exception ie)
                {
                    // do nothing
                }
                _comDriver = null;
                _err.logMessage(4, 2, "ConnectionImpl()", 
                                      "Time-out while waiting for user verification");
                throw new JMSException("Time-out while waiting for user verification");

            }
            else
            {
                // A rejection is reported as JMSSecurityException rather than a plain
                // JMSException, so callers can tell bad credentials apart from communication
                // trouble.
                if (!_userVerified.booleanValue())
                {
                    _state = CLOSED;
                    try
                    {
                        _comDriver.close();
                    }
                    catch (Exception ie)
                    {
                        // do nothing
                    }
                    _comDriver = null;
                    _err.logMessage(4, 2, "ConnectionImpl()", 
                                          "User verification failed. Invalid username/password.");

                    throw new JMSSecurityException("User verification failed. Invalid username/password.");
                }
            } // end else (_userverified == null)

        } // end of synch block
        _err.logMessage(5, 2, "ConnectionImpl()", 
                              "User verified");


        //even though user is verified, it isn't necessary that user can access the server
        //connection must get the clientID which will be used for all sessions under this connection.

        //request the clientID from the server.
        synchronized (this)
        {
            // The clientID from setup is cleared here. Only the value the server sends back counts
            // as proof that it answered.
            _clientID = null;
            _comDriver.send(new ReqSendClientID());

            try
            {
                wait(_responseTimelimit * 1000);
            }
            catch (InterruptedException ie)
            {
                _state = CLOSED;
                try
                {
                    _comDriver.close();
                }
                catch (Exception xe)
                {
                    // do nothing
                }
                _comDriver = null;
                _err.logMessage(4, 2, "ConnectionImpl()", 
                                       "Interrupted while waiting for clientID");
                throw new JMSException("Interrupted while waiting for clientID");
            }
            // Without a clientID the connection cannot build consumer IDs or claim its temporary
            // destinations, so it is closed.
            if ( _clientID == null )
            {
                _state = CLOSED;
                try
                {
                    _comDriver.close();
                }
                catch (Exception ie)
                {
                    // do nothing
                }
                _comDriver = null;
                _err.logMessage(4, 2, "ConnectionImpl()", 
                                      "Time-out while waiting for clientID");
                throw new JMSException("Time-out while waiting for clientID");

            }

        } // end synch

        // At this point, it can be safely assumed that clientID has been set.
    }






    /** Set the ExceptionListener.
     *
     *  @param     listener the listener
     */
    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        if (_state != CLOSED)
            _listener = listener;
        else
            throw new javax.jms.IllegalStateException("connection is closed");
    }







    /** Set the clientID.
     *  Only allowed while the connection is still in the INIT state.
     */
    public synchronized void setClientID(String clientID) throws JMSException
    {

        if (_state != CLOSED)
        {
            // A clientID may only be replaced while the connection is still in INIT. start(),
            // send() or useConnection() move it to STOPPED first, after which this always fails.
            if (_state == INIT)
            {
                if (clientID != null) _clientID = clientID;
                else throw new InvalidClientIDException("Client ID must be provided");
            }
            else throw new javax.jms.IllegalStateException("clientID already established");
        }
        else throw new javax.jms.IllegalStateException("connection is closed");
    }








    /** Get the connection's ConnectionMetaData descriptor.
     */
    public ConnectionMetaData getMetaData() throws JMSException
    {
        if (_state != CLOSED) return new ConnectionMetaDataImpl();
        else throw new javax.jms.IllegalStateException("connection is closed");
    }







    /** Get the ExceptionListener.
     */
    public ExceptionListener getExceptionListener() throws JMSException
    {
        if (_state != CLOSED) return _listener;
        else throw new javax.jms.IllegalStateException("connection is closed");
    }






    /** Get the clientID.
     */
    public String getClientID() throws JMSException
    {
        if (_state != CLOSED) return _clientID;
        else throw new javax.jms.IllegalStateException("connection is closed");
    }






    /** Stop the connection - stop delivery of message
     */
    public void stop() throws JMSException
    {
        //stop only if we are started
        if (_state == CLOSED) throw new javax.jms.IllegalStateException("connection is closed");

        // The server is only asked to stop when delivery is running. A call in INIT or STOPPED
        // does nothing.
        if (_state == STARTED) 
        {
            //send a request to the server
            _comDriver.send(new ReqNotifyStop());                

            //wait for the verification from the server
            synchronized(this)
            {
                // The server's answer may already have arrived between the send and taking the
                // lock. In that case there is no wait.
                if (_state != STOPPED)
                {
                    try
                    {
                        wait(_responseTimelimit* 1000);
                    }
                    catch(InterruptedException ie)
                    {
                        _err.logMessage(4, 2, "stop()", 
                                              "Interrupted while waiting for data stop");
                        throw new JMSException("Interrupted while waiting for data stop");
                    }
                    // The state is checked again because wait can return on a time-out or on an
                    // unrelated notify.
                    if ( _state != STOPPED )
                    {
                        _err.logMessage(4, 2, "stop()", 
                                              "Time-out while waiting for data stop");
                        throw new JMSException("Time-out while waiting for data stop");
                    }
                }
            } // end of synch block

            //tell ALL the sessions under this connection to stop, regardless of who has called stop()
            Enumeration sessions = _sessions.elements();
            SessionImpl thisSession;
            while (sessions.hasMoreElements())
            {
                thisSession = (SessionImpl)sessions.nextElement();
                if (thisSession != null) thisSession.stop();
            }

        }
    }










    /** Start the connection - begin delivery of messages.
     */
    public void start() throws JMSException
    {
        //start only if we are stopped
        if (_state != CLOSED)
        {
            // The first start leaves INIT, so the clientID is frozen from here on.
            if (_state == INIT)
            {
                _state = STOPPED;
            }
            if (_state == STOPPED)
            {
                //send a request to the server
                _comDriver.send(new ReqNotifyStart());

                //wait for the verification from the server
                synchronized(this)
                {
                    // The start confirmation may have come in before the lock was taken. The wait
                    // is then skipped.
                    if (_state != STARTED)
                    {
                        try
                        {
                            wait(_responseTimelimit * 1000);
                        }
                        catch(InterruptedException ie)
                        {
                            _err.logMessage(4, 2, "start()", 
                                                  "Interrupted while waiting for data start");
                            throw new JMSException("Interrupted while waiting for data start");
                        }
                        if ( _state != STARTED )
                        {
                            _err.logMessage(4, 2, "start()", 
                                                  "Time-out while waiting for data start");
                            throw new JMSException("Time-out while waiting for data start");
                        }
                    }
                } // end of synch block

                //tell ALL the sessions under this connection to start, regardless of who has called start()
                Enumeration sessions = _sessions.elements();
                SessionImpl thisSession;
                while (sessions.hasMoreElements())
                {
                    thisSession = (SessionImpl)sessions.nextElement();
                    if (thisSession != null) thisSession.start();
                }
            }
        }
        else throw new javax.jms.IllegalStateException("connection is closed");
    }





    /** Close the connection.
     */
    public void close() throws JMSException
    {
        if (_state != CLOSED)
        {
            //close all sessions
            Enumeration sessions = _sessions.elements();
            SessionImpl thisSession;
            while (sessions.hasMoreElements())
            {
                thisSession = (SessionImpl)sessions.nextElement();
                if (thisSession != null) thisSession.close();
            }

            // stop() also waits for the server. A time-out there throws a JMSException, which is
            // logged here so that the connection is still closed.
            try { stop(); } 
            catch (javax.jms.IllegalStateException ie) { /* i don't care */ }
            catch (JMSException je)
            {
                _err.logMessage(4, 2, "close()", "stop failed while closing: " + je);
            }

            // The state is set before the driver is closed. Exceptions reported by the driver
            // while closing then land in the branch of onException for expected exceptions.
            _state = CLOSED;
    
            _comDriver.close();
        }
    }





    /** Core receiving communication processing
     */
    public void onXSTPData(XSTPData message)
    {
        int sessionID;
        SessionImpl session;

        _err.logMessage(5, 2, "onXSTPData()", 
                               "Data message received");

        try
        {
            sessionID = message.getSuperID().getSessionID();

            // The session ID from the message is used directly as an index. A deregistered session
            // yields null and is logged below. An ID past the end is caught by the
            // ArrayIndexOutOfBoundsException handler.
            session = (SessionImpl)_sessions.elementAt(sessionID);
            if (session != null)
            {
                //create a message from the given XSTPMessage and give it to
                //the Session to process

                MessageImpl newMsg = null;
                // The data type picks the concrete message class. Any value not listed falls back
                // to the plain MessageImpl, so unknown types are still delivered rather than
                // dropped.
                switch (message.getDataType())
                {
                    case 1:     newMsg = new TextMessageImpl(session, message);
                                break;
                    case 2:     newMsg = new BytesMessageImpl(session, message);
                                break;
                    case 3:     newMsg = new MapMessageImpl(session, message);
                                break;
                    case 4:     newMsg = new ObjectMessageImpl(session, message);
                                break;
                    case 5:     newMsg = new StreamMessageImpl(session, message);
                                break;
                    case 6:     newMsg = new XMLMessageImpl(session, message);
                                break;
                    case 7:     newMsg = new BrowserMessageImpl(session, message);
                                break;
                    case 8:     newMsg = new MonitorMessageImpl(session, message);
                                break;
                    case 9:     newMsg = new DirMonitorMessageImpl(session, message);
                                break;
                    default:    newMsg = new MessageImpl(session, message);
                }

                if (newMsg != null) 
                {
                    //make it read-only
                    newMsg.makeReadOnly();
                    session.addToQueue(newMsg);
                }
            }
            else
            {
                _err.logMessage(4, 8, "onXSTPData()", "attempted transmission to closed session [" +
                                  message.getSuperID().getSessionID() + "]");
            }
        }
        catch (NumberFormatException nfe)
        {
            _err.logMessage(3, 8, "onXSTPData()", "attempted transmission to invalid session" +
                                                   " [" + message.getSuperID().getSessionID() + "]: " + nfe);
        }
        catch (ArrayIndexOutOfBoundsException aie)
        {
            _err.logMessage(4, 8, "onXSTPData()", "attempted transmission to non-existent session" +
                                " [" + message.getSuperID().getSessionID() + "]");
        }
        catch (Exception e)
        {
            _err.logMessage(2, 2, "onXSTPData()", "problem extracting sessionID: " + e);
        }
    }

    /** Special messages for connection from server
     */
    public void onXSTPInformation(XSTPInformation message)                                                               
    {
        _err.logMessage(5, 2, "onXSTPInformation()", 
                               "Information message received");

        //Need to process the following aspects of information message
        //1. user verification
        //2. register messages 
        //3. other information messages etc.
        switch (message.getInformationType())
        {
            // Data operations - start & stop
            case 0 : // server has stopped
                _err.logMessage(5, 4, "onXSTPInformation()", "data has stopped");
                synchronized (this)
                {
                    // A closed connection stays closed. A late stop notice must not move it back
                    // to STOPPED.
                    if (_state != CLOSED)
                    {
                        _state = STOPPED;
                        // This wakes the thread waiting in stop(), which then checks _state to
                        // tell success from a time-out.
                        notify();
                    }
                }
                break;
            case 1 : // server has started
                _err.logMessage(5, 4, "onXSTPInformation()", "data has started");
                synchronized (this)
                {
                    // As with stop, a closed connection is never reopened by a late start notice.
                    if (_state != CLOSED)
                    {
                        _state = STARTED;
                        notify();
                    }
                }
                break;

            // Communication aspects
            case 2: // setting the clientID
                Object information = message.createXSTPInformation();
                String clientID = ((InfoSetClientID)information).getClientID();

                _err.logMessage(5, 4, "onXSTPInformation()", "reseting clientID: " + clientID);

                synchronized (this)
                {
                    // A null clientID leaves the old one in place, but the waiting thread is still
                    // woken. The constructor then finds _clientID null and reports a
                    // time-out-style failure.
                    if (clientID != null) _clientID = clientID;
                    else _err.logMessage(3, 4, "onXSTPInformation()", "clientID in XSTPInformation was not set");

                    notify();
                }
                break;

            // Registration and Persistence
            case 3: // reg accepted
                _err.logMessage(5, 4, "onXSTPInformation()", "reg accepted");
                Object regAccInfoList = message.createXSTPInformation();
                Enumeration regAccInfoVector = ((InfoRegAccepted)regAccInfoList).getRegistrations().elements();
                int sessionID;

                while (regAccInfoVector.hasMoreElements())
                {
                    try
                    {
                        // Each accepted registration is routed to its own session. A bad entry is
                        // logged and skipped, so one malformed entry does not stop the rest from
                        // being processed.
                        sessionID = ((XSTPClient)regAccInfoVector.nextElement()).getSuperID().getSessionID();
                        ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(4, 
                                                                                     new Integer(-1));
                    }
                    catch (Exception e)
                    {
                        _err.logMessage(3, 4, "onXSTPInformation()", "malformed reg accepted message: " + e);
                    }
                }
                break;
            case 4: // reg rejected
                _err.logMessage(5, 4, "onXSTPInformation()", "reg rejected");
                Object regRejectInfoList = message.createXSTPInformation();
                InfoRegRejected regRejInfo = (InfoRegRejected)regRejectInfoList;
                try
                {
                    sessionID = regRejInfo.getRegistration().getSuperID().getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(4, 
                                                                                 new Integer(regRejInfo.getReason()));
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 4, "onXSTPInformation()", "malformed reg rejected message: " + e);
                }
                break;
            case 9: // msg persisted
                _err.logMessage(5, 4, "onXSTPInformation()", "msg persisted received");
                Object msgPerInfoList = message.createXSTPInformation();
                InfoMsgPersisted msgPersistInfo = (InfoMsgPersisted)msgPerInfoList;
                try
                {
                    sessionID = msgPersistInfo.getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(1, 
                                                                                 null);
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 4, "onXSTPInformation()", "malformed msg persisted received: " + e);
                }
                break;
            case 10: // ack accepted
                _err.logMessage(5, 4, "onXSTPInformation()", "ack accepted received");
                Object ackAcceptedInfoList = message.createXSTPInformation();
                InfoAckAccepted ackAccInfo = (InfoAckAccepted)ackAcceptedInfoList;
                try
                {
                    sessionID = ackAccInfo.getSuperID().getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(2, 
                                                                                 new Boolean(true));
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 4, "onXSTPInformation()", "malformed ack received: " + e);
                }
                break;

            case 11: // ack rejected
                _err.logMessage(5, 4, "onXSTPInformation()", "ack rejected received");
                Object ackRejectedInfoList = message.createXSTPInformation();
                InfoAckRejected ackRejInfo = (InfoAckRejected)ackRejectedInfoList;
                try
                {
                    sessionID = ackRejInfo.getSuperID().getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(2, 
                                                                                 new Boolean(false));
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 4, "onXSTPInformation()", "malformed ack received: " + e);
                }
                break;

            case 18: // a topic has been created
                _err.logMessage(5, 4, "onXSTPInformation()", "a topic has been created");
                SessionImpl session;
                InfoTopicCreated topicInfo = (InfoTopicCreated)message.createXSTPInformation();

                synchronized (this)
                {
                    //check if the topic belongs to this connection... we don't accept
                    //creation announcements from other connections.
                    if ((topicInfo.getDestination()).getNamespace().equals(_clientID))
                    {
                        _tempTopic = new TemporaryTopicImpl(this, topicInfo.getDestination());
                        //hand the temporary topic to every waiting session
                        while (_tempTopicWait.size() != 0) 
                        {
                            session = (SessionImpl)_tempTopicWait.getFirst();
                            session.actionOccurred(3, _tempTopic);
                            _tempTopicWait.removeFirst();
                        }
                    }

                }

                break;

            case 19: // a temporary queue has been created
                _err.logMessage(5, 4, "onXSTPInformation()", "a temporary queue has been created");
                SessionImpl session1;
                InfoQueueCreated queueInfo = (InfoQueueCreated)message.createXSTPInformation();

                synchronized (this)
                {
                    //check if the queue belongs to this connection... we don't accept
                    //creation announcements from other connections.
                    if ((queueInfo.getDestination()).getNamespace().equals(_clientID))
                    {
                        _tempQueue = new TemporaryQueueImpl(this, queueInfo.getDestination());
                        //hand the temporary queue to every waiting session
                        while (_tempQueueWait.size() != 0) 
                        {
                            session1 = (SessionImpl)_tempQueueWait.getFirst();
                            session1.actionOccurred(3, _tempQueue);
                            _tempQueueWait.removeFirst();
                        }
                    }

                }
                break;
            // Authentication
            case 22: // user verified
                _err.logMessage(5, 4, "onXSTPInformation()", "user verified");
                synchronized (this)
                {
                    // The constructor tells three outcomes apart through _userVerified: null means
                    // no answer arrived, true means accepted and false means rejected.
                    _userVerified = new Boolean(true);
                    notify();
                }
                break;                
            case 23: // user verification failed
                _err.logMessage(5, 4, "onXSTPInformation()", "user verification failed - invalid user/pass");
                synchronized (this)
                {
                    _userVerified = new Boolean(false);
                    notify();
                }
                break;
            // Destinations
            case 24: // valid dest
                _err.logMessage(5, 4, "onXSTPInformation()", "valid destination: " + ((XSTPMessage)message).getBodyValue());
                Object vdInfoObj = message.createXSTPInformation();
                InfoValidDest vdInfo = (InfoValidDest)vdInfoObj;
                try
                {
                    sessionID = vdInfo.getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(5, new Boolean(true));
                }
                catch (Exception e)
                {
                    _err.logMessage(4, 4, "onXSTPInformation()", "malformed valid dest message: " + e);
                }
                break;
            case 25: // invalid dest
                _err.logMessage(5, 4, "onXSTPInformation()", "invalid destination: " + ((XSTPMessage)message).getBodyValue());
                Object idInfoObj = message.createXSTPInformation();
                InfoInvalidDest idInfo = (InfoInvalidDest)idInfoObj;
                try
                {
                    sessionID = idInfo.getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(5, new Boolean(false));
                }
                catch (Exception e)
                {
                    _err.logMessage(4, 4, "onXSTPInformation()", "malformed invalid dest message: " + e);
                }
                break;

            case 26 : // removed durable accepted
                _err.logMessage(5, 4, "onXSTPInformation()", "removed durable accepted");
                Object rdaInfoObj = message.createXSTPInformation();
                InfoRemDrblAccepted rdaInfo = (InfoRemDrblAccepted)rdaInfoObj;
                try
                {
                    sessionID = rdaInfo.getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(6, new Boolean(true));
                }
                catch (Exception e)
                {
                    _err.logMessage(4, 4, "onXSTPInformation()", "malformed Remove Durable Accepted message: " + e);
                }
                break;

            case 27 : // removed durable rejected
                _err.logMessage(5, 4, "onXSTPInformation()", "removed durable rejected");
                Object rdrInfoObj = message.createXSTPInformation();
                InfoRemDrblRejected rdrInfo = (InfoRemDrblRejected)rdrInfoObj;
                try
                {
                    sessionID = rdrInfo.getSessionID();
                    ((SessionImpl)_sessions.elementAt(sessionID)).actionOccurred(6, new Boolean(false));
                }
                catch (Exception e)
                {
                    _err.logMessage(4, 4, "onXSTPInformation()", "malformed Remove Durable Rejected message: " + e);
                }
                break;

            default:
                _err.logMessage(4, 4, "onXSTPInformation()", "non-handled Information: " + message.getInformationType());


        }

    }

    /** Special messages for connection from server
     */
    public void onXSTPRegistration(XSTPRegistration message)
    {
        _err.logMessage(5, 2, "onXSTPRegistration()", 
                               "Registration message received");
    }

    /** Special messages for connection from server
     */
    public void onXSTPRequest(XSTPRequest message)
    {
        _err.logMessage(5, 2, "onXSTPRequest()", 
                               "Request message received");
    }

    /** An exception has occurred.  Close the sessions and perform
     *  ExceptionListener notification.
     */
    public void onException(Exception exception)
    {
        // The sessions are shut down only on the first exception. After the connection is closed,
        // further exceptions are only logged at a low level, but the listener is still told of
        // every one.
        if ( _state != CLOSED )
        {
            _err.logMessage(3, 8, "onException()", 
                                  "connection exception: " + exception);

            //fastClose() (with no wait) all sessions
            Enumeration sessions = _sessions.elements();
            SessionImpl thisSession;

            while (sessions.hasMoreElements())
            {
                thisSession = (SessionImpl)sessions.nextElement();

                if (thisSession != null) 
                {
                    try
                    {
                        // fastClose is tried first because it does not wait. If it fails, the
                        // session falls back to a regular close, and any failure there is only
                        // logged.
                        thisSession.fastClose();              
                    }
                    catch (Exception fce)
                    {
                        _err.logMessage(4, 8, "onException()", 
                                              "Could not fast close session: " + fce);
                        //try regular close
                        try
                        {
                            thisSession.close();              
                        }
                        catch (Exception ce)
                        {
                            _err.logMessage(3, 8, "onException()", 
                                                  "Could not close session: " + ce);
                        }
                    }
                }
            }
            _state = CLOSED;
        }
        else
        {
            _err.logMessage(5, 8, "onException()", 
                                  "reporting expected connection exception: " + exception);
        }
        if (_listener != null)
        {
            // The listener only accepts JMSException, so other exceptions are wrapped using their
            // string form.
            if (exception instanceof JMSException) 
            {
                _listener.onException((JMSException)exception);
            }
            else
            {
                _listener.onException(new JMSException(exception.toString()));
            }
        }
    }

    /**
     *  Get the ClientConfiguration for the ConnectionImpl
     */
    public ClientConfiguration getConfig()
    {
        return _config;
    }



    /** Send a XSTPInformation packet to the server.
     *  A temporary queue/topic close is only forwarded once the last user has closed it.
     */
    public void sendInformation(XSTPInformation information)
    {

        if (information == null) throw new NullPointerException("Cannot send null message");

        // Only these two information types go through the shared temporary-destination count. All
        // others are sent straight through.
        if (information.getInformationType() == 16)
        {
            synchronized (this)
            {
                // Each temporary-queue request in sendRequest adds one to this count. Only the
                // release that brings it back to zero drops the cached queue and reaches the
                // server. Any earlier release returns here without sending. For example, three
                // sessions share the queue; the first two releases stop here and the third is
                // forwarded.
                _tempQueueCount--;
                if (_tempQueueCount == 0) _tempQueue = null;
                else return;
            }
        }
        else if (information.getInformationType() == 15)
        {
            synchronized (this)
            {
                // This mirrors the queue branch for the shared temporary topic. The count is taken
                // under the connection lock, so it cannot interleave with the increment in
                // sendRequest.
                _tempTopicCount--;
                if (_tempTopicCount == 0) _tempTopic = null;
                else return;
            }
        }
        _comDriver.send(information);
    }

    /** Send a XSTPRequest packet to the server.
     *  A temporary queue/topic that already exists is handed to the session directly.
     */
    public void sendRequest(XSTPRequest request, SessionImpl session) 
    {
        if (request == null) throw new NullPointerException("Cannot send null message");

        if (request.getRequestType() == 7)
        {
            synchronized (this)
            {
                // The count goes up whether the queue already exists or is still pending. This
                // keeps it in step with the decrement in sendInformation.
                _tempQueueCount++;
                // If a temporary queue is already cached, the session gets it at once and nothing
                // goes to the server. All sessions of this connection therefore share one
                // temporary queue.
                if (_tempQueue != null)
                {
                    session.actionOccurred(3, _tempQueue);
                    return;
                }
                else
                {
                    // add waiting session
                    _tempQueueWait.add(session);
                }
            }
        }
        else if (request.getRequestType() == 6)
        {
            synchronized (this)
            {
                // This counts users of the shared temporary topic the same way the queue count
                // does.
                _tempTopicCount++;
                if (_tempTopic != null)
                {
                    session.actionOccurred(3, _tempTopic);
                    return;
                }
                else
                {
                    // add waiting session
                    _tempTopicWait.add(session);
                }
            }
        }
        _comDriver.send(request);
    }


    /** Register the given session to this connection.
     *  This enables the connection to send and receive messages and 
     *  inform the sesion of new data received.
     */
    public int registerSession(SessionImpl session)
    {
        int ret;
        synchronized (_sessions)
        {
            _sessions.addElement(session);

            // A session's ID is its index in _sessions. Deregistered sessions leave a null slot rather
            // than being removed, so later IDs never shift. The vector therefore only grows. The first
            // session gets ID 0 and the third gets ID 2, even if the first has since been
            // deregistered.
            ret = _sessions.size() - 1;
        }

        _err.logMessage(5, 4, "registerSession()", "adding session: " + ret);
        return ret;
    }


    /** Deregister the given session.
     */
    public void deregisterSession(int sessionID)
    {
        // The slot is cleared, not removed, so the indices of other sessions stay valid. Every
        // loop over _sessions and the lookup in onXSTPData skip or report null entries because of
        // this. An ID outside the vector throws ArrayIndexOutOfBoundsException.
        _sessions.setElementAt(null, sessionID);
        _err.logMessage(5, 4, "deregisterSession()", "removing session: " + sessionID);
    }

    /** Register a consumer
     */
    public void registerConsumer(int sessionID, int consumerID, Destination destination, boolean noLocal, String durableName, int consumerType, String selector)
    {
        String xuser = "NO-name";
        String xnamespace = "NO-namespace";

        //create unique superID for this consumer (ought it to be registered)
        XSTPSuperID sid = new XSTPSuperID(_clientID, sessionID, consumerID);

        int nl = 0;
        // The no-local flag is sent to the server as 1 or 0.
        if (noLocal) { nl = 1; }

        // package info
        XSTPDestination dest = null;
        if (destination != null)
        {
            dest = ((DestinationImpl)destination).getXSTPDestination();
        }
        XSTPClient xclient = new XSTPClient(xuser, xnamespace, consumerType, nl, durableName, _username, sid, dest, selector);

        //create an XSTPRegistration message
        XSTPRegistration rmsg = new XSTPRegistration();
        rmsg.setRegAction(0);
        rmsg.addRegInfo(xclient);

        _err.logMessage(5, 4, "registerConsumer()", 
                                             "consumer info: " + sessionID + "/" + 
                                              consumerID + ", dest = " + destination +
                                              ", noLocal = " + noLocal + ", durableName = " + 
                                              durableName + ", type = " + consumerType + ", selector = " + selector);

        _comDriver.send(rmsg);
    }


    /** Deregister a consumer
     */
    public void deregisterConsumer(int sessionID, int consumerID, Destination dest)
    {
        // On a closed connection this does nothing, because the driver is already closed.
        if (_state != CLOSED)
        {
            String xuser = "NO-name";
            String xnamespace = "NO-namespace";


            //create unique superID for this consumer (ought it to be registered)
            XSTPSuperID sid = new XSTPSuperID(_clientID, sessionID, consumerID);

    
            // package info 
            XSTPDestination destination = null;
            if (dest != null)
            {
                destination = ((DestinationImpl)dest).getXSTPDestination();
            }
            // A deregistration only needs the ID and the destination. The type is 0, no-local is
            // -1, and there is no durable name or selector.
            XSTPClient xclient = new XSTPClient(xuser, xnamespace, 0, -1, null, _username, sid, destination, null);
    
            //create an XSTPRegistration message
            XSTPRegistration rmsg = new XSTPRegistration();
            rmsg.setRegAction(1);
            rmsg.addRegInfo(xclient);
    
            _err.logMessage(5, 4, "deregisterConsumer()", 
                                                 "consumer info: " + sessionID + "/" + 
                                                  consumerID + ", dest = " + dest);
    
            _comDriver.send(rmsg);
        }
    }






    /** Send the JMS Message to the server.
     *  The clientID is injected into the message before it is sent.
     *
     *  This method is SYNCHRONIZED to ensure atomicity during send.
     *
     *  The Message MUST be of type <code>MessageImpl</code> and MUST be
     *  one of the Message types under org.pelrenor.jms.message.
     */
    public synchronized void send(Message msg) throws JMSException
    {
        _err.logMessage(5, 2, "send()", 
                               "sending message");


        // A send counts as use of the connection, so after the first send the clientID can no
        // longer be changed.
        if (_state == INIT) _state = STOPPED;

        //inject clientID into the JMS Message and send it
        try
        {
            ((MessageImpl)msg).setClientID(_clientID);
            ((MessageImpl)msg).onSend();
        }
        catch (JMSException je)
        {
            _err.logMessage(3, 2, "send()", 
                                  "error sending message");
            throw je;
        }

        _comDriver.send(msg);
        
    }

    /**
     *  Mark the connection as in use: a connection still in INIT
     *  moves to STOPPED, so the clientID can no longer be set.
     *
     *  @exception JMSException if the connection is closed
     */
    public void useConnection() throws JMSException
    {
        // The change to STOPPED comes before the closed check. A closed connection still throws,
        // and its state is not affected.
        if (_state == INIT) _state = STOPPED;

        if (_state == CLOSED) throw new javax.jms.IllegalStateException("connection is closed");
    }







    /** Get the state at which this connection is in.
     */
    public int getState()
    {
        return _state;
    }

}
