package org.pelrenor.xstp.driver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.XercesXMLStreamReader;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPMessage;
import org.xml.sax.InputSource;

/**
 * This class represents the base protocol for Open3 communication. As such
 * it is responsible for setting up all protocol-independant information,
 * a connection to a socket, and all information dealing with actually
 * listening on and parsing incoming data.  So its purpose is to take
 * XML messages and return lower-level XSTPMessages and to take
 * XSTPMessages and just dump them on the outputstream.
 *
 * All subclasses of XSTP should only be aware of how to cast an XSTPMessage
 * to an XSTPInformation or XSTPData, etc. As such, they should only
 * worry about implementing any behaviour information directly related to
 * what they need to DO with the message.
 *
 * The following fields are used in by the base protocol, and as such
 * subclasses should inherit them from the base class and set them
 * accordingly.  Default values will be used if no values are set.
 * _socketTimeout: integer that indicates how many seconds until
 *                 a socket receive times out. default=10 seconds.
 * _invalidCharLimit: integer that indicates the number of invalid
 *                    characters to trim before we assume an invalid
 *                    message.
 * _readSizeLimit: long indicating the maximum size an XML message could
 *                   possibly be.
 * _messageParser: String indicating the classpath for the parser to use
 *                 to parse messages that come in. the default is
 *                 org.apache.xerces.parsers.SAXParser, but any SAX
 *                 parser could be used instead.
 * _maxNullCount: integer that indicates the number of times in a row that
 *                parsing may return a null message before the
 *                connection is closed.
 *
 * All of the protected methods defined in the base class are used for
 * things common to all connections, and all of the public methods are
 * useful for getting/setting information related to low level communication
 * only.
 */

public class BaseProtocol {

/**
 * Default number of seconds until a socket receive times out.
 */
protected int _socketTimeout = 10;

/**
 * Default number of invalid chars before we assume an invalid message.
 */
protected int _invalidCharLimit = 10;

/**
 * maximum allowable size of an XML message.<br>
 * The default value is 512K (512*1024 bytes).
 */
protected long _readSizeLimit = 512*1024;

/**
 * Default SAX parser class to use when parsing XML messages.
 */
protected String _messageParser = "org.apache.xerces.parsers.SAXParser";

/**
 * The number of times a receive() is allowed to return a null before
 * the connection is considered lost and closed.
 */
protected int _maxNullCount = 10;

/**
 * Socket object representing the socket to write and read messages from.
 */
private Socket _socket = null;

/**
 * XercesXMLStreamReader used for reading messages that are
 * sent in from the connected client/server.
 */
private XercesXMLStreamReader _is = null;

/**
 * Parser for processing incoming streams.
 */
private BaseTreeMessageParser _parser = new BaseTreeMessageParser();
/**
 * InputSource the parser uses for parsing the input stream.
 */
private InputSource _iSource = null;

/**
 * BufferedWriter for sending messages to the remote host.
 */
private BufferedWriter _os = null;

/**
 * Represents a counter of number of attempts to extract a message from
 * a stream.
 */
private int _counter = 0;
/**
 * error logger for this class.
 */
private Open3Error _err = new Open3Error();

/**
 * Empty constructor for base protocol.
 */
public BaseProtocol() {
    this(null);
  }

/**
 * Creates a base protocol using given socket.
 * If socket is null, no socket will be set.
 * @param socket Socket socket this BaseProtocol will use
 */
public BaseProtocol(Socket socket) {
    _err.setClassName("BaseProtocol");
    setSocket(socket);
  }

/** Sets the socket to the BaseProtocol.
 * This method should be used internally to set socket.
 * This method is NOT thread safe.
 * @param socket Socket to set object with
 * @return boolean true if the socket was set successfully
 */
public final boolean setSocket(Socket socket) {

    // A null socket resets every stream reference without closing the old socket.
    if (socket == null) {
      _socket = null;
      _is = null;
      _iSource = null;
      _os = null;
      _err.logMessage(5,8,
        "setSocket()","reset socket to null");
      return true;
    }else {
      _err.logMessage(5,8,
        "setSocket()","setting socket info");
    }

    _socket = socket;
    try {
      // The parser class is applied here, so a _messageParser changed later takes effect only on
      // the next setSocket call.
      _parser.setParser(_messageParser);
      // Both directions use UTF-8 and must match the peer.
      _is = new XercesXMLStreamReader(
        new InputStreamReader(_socket.getInputStream(),"UTF8"));
      _iSource = new InputSource(_is);
      _os = new BufferedWriter(
        new OutputStreamWriter(_socket.getOutputStream(), "UTF8"));
    }catch(Exception e) {
      _err.logMessage(2,8,
        "setSocket()","Error creating streams: " + e);
      // On failure, cleanup closes whatever was opened and clears _socket.
      cleanup();
      return false;
    }
    // _socketTimeout is in seconds and setSoTimeout takes milliseconds: 10 becomes 10000.
    return setTimeout(_socketTimeout * 1000);
  }

/**
 * Indicates if there is already a socket set or not.
 * @return boolean true if there is not socket set, else false
 */

public final boolean isSocketEmpty() {
    return (_socket==null);
  }
/**
 * Closes up incoming/outgoing streams and closes socket.
 * This method is NOT thread safe.
 */
public final void cleanup() {
    try {
      ((BufferedReader)_is).close();
    }catch(Exception e) {
    }
    try {
      _os.close();
    }catch(Exception allOS) {
    }
    try {
      _socket.close();
    }catch(Exception allSock) {
    }
    // Only _socket is cleared, so isSocketEmpty turns true; _is and _os keep their closed
    // references.
    _socket = null;
  }


/**
 * receives an XSTP message reference from the incoming stream.
 * the read blocks for at most the given timeout; if no message is
 * read, a null will be returned.  It is up
 * to the calling thread to determine how to handle the null case
 * since this method is NOT thread safe.
 *
 * @param timeout number of milliseconds to leave the stream blocked
 * @return XSTPMessage or null
 */
public XSTPMessage receive(int timeout) {

    BaseTreeMessage recvTree = null;
    // A failure here has already cleaned up the connection, so later calls also fail.
    if (!setTimeout(timeout)) {
      _err.logMessage(3,8,
        "receive()","Error setting timeout");
      return null;
    }
    try {
      // Up to _invalidCharLimit leading invalid characters are trimmed before parsing.
      _is.removeInvalid(_invalidCharLimit);
    }catch(IndexOutOfBoundsException ioob) {
      // When too many invalid characters are found, that many are skipped and this read yields
      // nothing, leaving the connection open.
      try {
        ((BufferedReader)_is).skip(_invalidCharLimit);
      }catch(Exception e) {}
      return null;
    }catch(InterruptedIOException intTImeout) {
      _err.logMessage(5,8,
        "receive()","Timeout occured: " + intTImeout);
      return null;
    }catch(SocketException sockE) {
      _err.logMessage(5,8,
        "receive()","Problem with socket, closing channel: " + sockE);
      cleanup();
      return null;
    }catch(IOException ioE) {
      _err.logMessage(5,8,
        "receive()","Error while checking stream: " + ioE);
      cleanup();
      return null;
    }catch(Exception e) {
      _err.logMessage(4,8,
        "receive()","Unknown error while checking stream: " + e);
      cleanup();
      return null;
    }

    recvTree = _parser.parse(_iSource);

    if (recvTree == null) {
      _counter++;
      // The connection closes only after exactly _maxNullCount null parses in a row; any good
      // parse resets the count.
      if (_counter == _maxNullCount) {
        cleanup();
        return null;
      }
    }else {
      _counter = 0;
    }
    XSTPMessage retval = null;
    if (recvTree != null) {
      retval = recvTree.createXSTPMessage();
      _err.logMessage(5,2,
        "receive()","Received Data:\n" + retval);
    }
    return retval;
  }

/**
 * sends the input XSTP message String to the socket.
 * If a socket is not set, or an error occurs while sending the message,
 * then a false value will be returned.
 * This method is NOT thread safe.
 * @param newMessage XSTPMessage to send over network
 * @return boolean true if sending message was succesful, else false
 */
public boolean send(String newMessage) {

    _err.logMessage(5,2,
      "send()","Sending Data:\n" + newMessage);
    if (isSocketEmpty()) {
      _err.logMessage(4,8,
        "send()","Socket not set - can't send data:\n" + newMessage);
      return false;
    }
    try {
      // Every message ends with a newline; flush sends it right away.
      _os.write(newMessage+"\n");
      _os.flush();
    }catch(Exception e) {
      _err.logMessage(2,8,
        "send()","Error sending message: " + e);
      return false;
    }
    return true;
  }

/**
 * Returns the reference to the socket set with the BaseProtocol.
 * This method is NOT thread-safe.
 * @return Socket socket set to the BaseProtocol
 */
public final Socket getSocket() {
    _err.logMessage(5,8,
      "getSocket()","Returning Socket reference");
    return _socket;
  }


/**
 * sets the correct time out on the socket so that we only
 * are ever blocked for the appropriate length of time.
 * @param timeout int  number of milliseconds to block
 * @return boolean true if the set was successful
 */
private final boolean setTimeout(int timeout) {
    // Having no socket also runs cleanup, whose close calls tolerate null fields.
    if ((_socket == null) || (_is == null)) {
      _err.logMessage(4,8,
        "setTimeout()","setTimeout called with no socket");
      cleanup();
      return false;
    }
    try {
      // checks that the stream is still usable
      ((BufferedReader)_is).ready();
    }catch(IOException ex) {
      _err.logMessage(4,8,
        "setTimeout()","IOException : " + ex);
      cleanup();
      return false;
    }
    try {
      // The timeout applies to every later read until it is changed again.
      _socket.setSoTimeout(timeout);
      _err.logMessage(5,8,
        "setTimeout()","Set timeout = " + timeout);
    }catch(SocketException setEx) {
      _err.logMessage(4,8,
        "setTimeout()","Unable to set time-out [" + timeout +
        "] on port: " + setEx);
      cleanup();
      return false;
    }
    return true;
  }
/**
 * indicates if data is going to be available immediately when you
 * pull from the stream without blocking.
 * @return boolean  true if data is available otherwise false
 */
public final boolean isDataAvailable() {
    try {
      // Any IOException here closes the connection.
      return ((BufferedReader)_is).ready();
    }catch(IOException ex) {
      _err.logMessage(4,8,
        "isDataAvaible()","IOException : " + ex);
      cleanup();
      return false;
    }
  }
}
