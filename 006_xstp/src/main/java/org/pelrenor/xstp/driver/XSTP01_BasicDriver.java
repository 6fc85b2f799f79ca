package org.pelrenor.xstp.driver;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.XSTPDriverInterface;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;

/** 
 * Implementation of a driver that follows the protocol specified
 * by XSTP01.
 */
public class XSTP01_BasicDriver extends BaseProtocol
implements XSTPDriverInterface {

/**
 * Number of seconds to block read in the run() loop.
 */
private int _readLoopInterval = 1;

/**
 * error logger for this class.
 */
private Open3Error _err = new Open3Error();

/**
 * pointer to client thread that will receive requests
 */
private XSTPMessageListener _listener = null;

/**
 * indicates if the thread should stop running
 */
private boolean _stop = false;

/**
 * Empty constructor for base protocol.
 */
public XSTP01_BasicDriver() {
    this(null);
  }

/**
 * Creates a driver using given socket.
 * If socket is null, no socket will be set.
 * @param s Socket socket this driver will use
 */
public XSTP01_BasicDriver(Socket s) {
    super(s);
    _err.setClassName("XSTP01_BasicDriver");
  }

/**
 * connects to an open3 server at the end point represented by URL
 * @param endPt String URL representation of the end point to connect to,
 * in format host:port
 * @return boolean true if connection was established otherwise false
 * @throws IllegalArgumentException bad url
 */
public boolean connectToServer(String endPt) {
    boolean retval = false;
    // lastIndexOf leaves colons in the host part intact, so "a:b:80" gives host "a:b" and port 80.
    if (endPt.lastIndexOf(':') == -1) {
      _err.logMessage(4,7,
        "connectToServer()","Malformed URL [" + endPt + "]: must contain a port");
      throw new IllegalArgumentException("Malformed URL [" + endPt +
        "]: must contain a port");
    }
    _err.logMessage(5,7,
      "connectToServer()","Host: [" +
      endPt.substring(0,endPt.lastIndexOf(':')) + "]");
    _err.logMessage(5,7,
      "connectToServer()","Port: [" +
      endPt.substring(endPt.lastIndexOf(':')+1) + "]");

    String host = endPt.substring(0,endPt.lastIndexOf(':'));
    int port;
    try {
      // A port that is not a number returns false instead of throwing, unlike a missing colon.
      port = new Integer(endPt.substring(endPt.lastIndexOf(':')+1)).intValue();
    }catch(Exception e) {
      _err.logMessage(4,7,
        "connectToServer()","Invalid URL format");
      return retval = false;
    }
    try {
           // setSocket also sets up the streams and timeout; a false result means the connection
           // could not be used.
           retval = setSocket(new Socket(host,port));
    } catch (ConnectException e) {
           _err.logMessage(4,7,
        "connectToServer()","Couldn't connect");
    }
    catch (Exception e) {
      _err.logMessage(3,7,
        "connectToServer()","Other Error: "+e);
    }
    if (retval == true)
     _err.logMessage(5,7,
        "connectToServer()","Connected");
    return retval;
  }

/**
 * set the properties for all elements of the protocol.
 * @param props new Properties to set
 */
public void setProperties(Properties props) {
    if (props.containsKey("socket-timeout")) {
      _socketTimeout = new Integer(props.getProperty("socket-timeout"))
        .intValue();
    }
    if (props.containsKey("invalid-char-limit")) {
      _invalidCharLimit = new Integer(
        props.getProperty("invalid-char-limit")).intValue();
    }
    if (props.containsKey("read-size-limit")) {
      _readSizeLimit = new Long(props.getProperty("read-size-limit")).longValue();
    }
    if (props.containsKey("message-parser")) {
      _messageParser = props.getProperty("message-parser");
    }
    if (props.containsKey("read-loop-interval")) {
      _readLoopInterval = new Integer(props.getProperty("read-loop-interval"))
        .intValue();
    }
  }

/**
 * set the XSTPMessageListener that will receive the callback
 * messages.  If a listener was already set, it will be replaced.
 * @param listener XSTPMessageListener listener to receive callback messages
 * on an XSTPMessage received
 */
public void setXSTPMessageListener(XSTPMessageListener listener) {
    _listener = listener;
  }
/**
 * copies another driver's current connection to this driver.
 * @param driverToCopy XSTPDriverInterface the driver that this driver
 * should copy the connection from
 */
public void copyConnection(XSTPDriverInterface driverToCopy) {
    // This driver shares the same Socket object, so cleanup on either driver closes it for both.
    setSocket(driverToCopy.getSocket());
  }

/**
 * indicates if this driver is ready to start receiving incoming
 * messages.  this is basically true when it is connected and has
 * an attached listener.
 * @return boolean true if this driver is ready to start receiving messages
 */
public boolean isReadyToRecv() {
    return ((_listener != null) && (!isSocketEmpty()));
  }

/**
 * extend base send() just to provide debugging info
 * @param newMessage String message sent
 * @return boolean true if successful
 */
public boolean send(String newMessage) {
    _err.logMessage(5,7,
      "send()","sending message");
    return super.send(newMessage);
  }
/**
 * utilized to tell this thread to stop running on the next read loop
 */
public void stopThread() {
    _stop = true;
  }
/**
 * this is the run method of the thread. so its low-level thread ready
 * as far as driver is concerned.  it has no knowledge of what its attached to,
 * just that it wants XSTPMessages
 */
public void run() {
    _err.logMessage(5,7,
      "run()","Thread has started");
    XSTPMessage newMessage = null;
    // The loop ends when the socket is cleared by cleanup or stopThread is called; both are
    // checked only between reads of up to _readLoopInterval seconds.
    while ((isReadyToRecv()) && (_stop == false)) {
      // _readLoopInterval is in seconds: 1 becomes a 1000 ms timeout.
      newMessage = receive(_readLoopInterval * 1000);
      // Timeouts and failed parses both give null, and the loop simply tries again.
      if (newMessage == null) {
        continue;
      }
      _err.logMessage(5,7,
        "run()","received message");

      if (newMessage instanceof XSTPData) {
        _listener.onXSTPData((XSTPData)newMessage);
      }else if (newMessage instanceof XSTPInformation) {
        _listener.onXSTPInformation((XSTPInformation)newMessage);
      }else if (newMessage instanceof XSTPRegistration) {
        _listener.onXSTPRegistration((XSTPRegistration)newMessage);
      }else if (newMessage instanceof XSTPRequest) {
        _listener.onXSTPRequest((XSTPRequest)newMessage);
      }else {
        _err.logMessage(4,7,
          "run()","invalid message received:\n" + newMessage);
      }
    }
    // Reported as "socket closed" even when the loop ended through stopThread.
    if (_listener != null) _listener.onException(new Exception("socket closed"));
    // _stop is cleared so that run() can be started again later on the same driver.
    _stop = false;
    _err.logMessage(5,7,
      "run()","Thread pausing or stopping");
  }
}
