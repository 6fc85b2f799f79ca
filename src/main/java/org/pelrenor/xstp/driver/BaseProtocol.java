package org.pelrenor.xstp.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.ReadLimitExceeded;
import org.pelrenor.util.XMLStreamReader;
import org.pelrenor.util.XMLStreamWriter;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPMessage;
import org.xml.sax.InputSource;

/**
 * Core XSTP Protocol Support - provides configurable parsing and setting/use of
 * sockets.  This class provides a generic model that can be extended to provide
 * connection management and sending/receiving of message objects.
 */
public class BaseProtocol {

    /**
     * A count of null parses in a row that closes the channel: at the tenth consecutive failed
     * parse in receive(), cleanup() is called.
     */
    private final static int MAX_NULL_COUNT = 10;

    private int _invalidCharLimit = 10;
    /**
     * Zero means no read size limit; only values >= 0 are accepted by setReadSizeLimit.
     */
    private long _readSizeLimit = 0l;

    /**
     * Starts empty so the first setMessageParser call with any non-empty name always goes through
     * the branch that creates the parser.
     */
    private String _messageParser = "";
    private String _encoding = "UTF8";

    private Socket _socket = null;
    private InputStream _socketIS = null;
    private XMLStreamReader _xmlReader = null;
    private InputSource _iSource = null;

    private XMLStreamWriter _xmlWriter = null;

    private BaseTreeMessageParser _parser = new BaseTreeMessageParser();

    /**
     * Number of consecutive receive() calls whose parse returned null; reset to 0 by any
     * successful parse.
     */
    private int _counter = 0;

    private final Open3Error _err
        = new Open3Error("BaseProtocol");

    /**
     * Creates a BaseProtocol with the socket not set
     */
    public BaseProtocol() {
        this(null);
    }

    /**
     * Creates a BaseProtocol with the provided socket
     * @param socket socket to use (can be null)
     */
    public BaseProtocol(Socket socket) {
        setSocket(socket);
    }

    /**
     * Sets the number contiguous invalid characters that are allowed before a
     * channel is closed.
     * @param chars >= 0
     * @exception IllegalArgumentException chars < 0
     */
    public final void setInvalidCharLimit(int chars) {
        if (chars < 0) throw new IllegalArgumentException
                               ("Char limit must be >= 0");
        _invalidCharLimit = chars;
    }

    /**
     * Gets the number of invalid characters allowed before a channel is closed
     * @return number of characters
     */
    public final int getInvalidCharLimit() {
        return _invalidCharLimit;
    }

    /**
     * Sets a read size limit in characters.  0 is used for no limit.
     * @param limit the char read limit
     * @exception IllegalArgumentException limit < 0
     */
    public final void setReadSizeLimit(long limit) {
        if (limit < 0l) throw new IllegalArgumentException
                               ("Read size limit must be >= 0");
        _readSizeLimit = limit;
    }

    /**
     * Gets the set read size limit value
     * @return limit value (or 0 if none)
     */
    public final long getReadSizeLimit() {
        return _readSizeLimit;
    }


    /**
     * Sets a SAX compliant XML parser to use when receiving messages.
     * @param FQName the full class name of the parser
     * @exception IllegalArgumentException if parser could not be validated
     */
    public final void setMessageParser(String FQName) {
        if (FQName == null) throw new IllegalArgumentException
                                ("Message parser cannot be null");
        // Same name as before: only recreate the parser if it was never created, so repeated
        // configuration with an unchanged name is cheap.
        if (FQName.equals(_messageParser)) {
            if (!(_parser.isParserSet())) {
                if (!(_parser.setParser(FQName))) {
                    throw new IllegalArgumentException("Parser ["
                        +FQName+"] could not be created");
                }
            }
        } else {
            // make sure that we can set the parser
            if (!(_parser.setParser(FQName))) {
                throw new IllegalArgumentException("Parser ["
                    +FQName+"] could not be created");
            }
            // The name is recorded only after the parser was created, so a failed name never
            // replaces a working one.
            _messageParser = FQName;
        }
    }

    /**
     * Gets the current set message parser.
     * @return parser fully qualified name (or null if not set)
     */
    public final String getMessageParser() {
        // make sure that we can get a parser
        if (!(_parser.isParserSet())) return null;
        return _messageParser;
    }


    /**
     * Sets the XMLStreamReader for reading the socket.  Must be set before the
     * socket is used.
     * @param reader reader to use
     * @exception IllegalArgumentException already set
     */
    public final void setXMLStreamReader(XMLStreamReader reader) {
        // Once a reader is held it cannot be swapped; only setSocket(null) or cleanup() clears it,
        // after which a new one may be set.
        if (_xmlReader != null) {
            throw new IllegalArgumentException
                      ("Socket has been set - cannot change reader");
        }
        _xmlReader = reader;
    }

    /**
     * Sets the XMLStreamWriter for writing to the socket.  Must be set before the
     * socket is used.
     * @param writer writer to use
     * @exception IllegalArgumentException already set
     */
    public final void setXMLStreamWriter(XMLStreamWriter writer) {
        if (_xmlWriter != null) {
            throw new IllegalArgumentException
                      ("Socket has been set - cannot change writer");
        }
        _xmlWriter = writer;
    }

    /**
     * Sets the encoding used in the XML stream
     * @param encoding encoding to use (default is UTF8)
     */
    public final void setEncoding(String encoding) {
        _encoding = encoding;
    }

    /**
     * Gets the currently set encoding
     * @return current set encoding
     */
    public final String getEncoding() {
        return _encoding;
    }


    /**
     * Sets the socket and input source to be used.  For reset
     * of the socket, readers, and writers, set as null
     * <BR>NOTE:  This resets the socket's read timeout to 0.
     * This can be overriden later by calling setTimeout.
     * @param socket socket to use (can be null)
     * @return socket was validated
     */
    public final boolean setSocket(Socket socket) {

        // short circuit if resetting socket
        if (socket == null) {
            // Null clears every stream reference together, so no later call sees a reader or
            // writer left from the old connection.
            _socket = null;
            _socketIS = null;
            _xmlReader = null;
            _iSource = null;

            _xmlWriter = null;

            _err.logMessage(5, 8,
                                "setSocket()", "reset socket to null");
            return true;
        }

        _err.logMessage(5, 8,
                            "setSocket()", "setting socket info");

        InputStream tmpIS = null;
        OutputStream tmpOS = null;
        InputSource tmpISource = null;

        // check the socket
        try {
            tmpIS = socket.getInputStream();
            tmpOS = socket.getOutputStream();
            // The reader and writer must already be set (setConfiguration does this); if either is
            // null the exception is caught below, and only a reader or writer that is set is
            // cleared there.
            _xmlReader.setReadSizeLimit(_readSizeLimit);
            // The writer is attached before the reader, and both use the current encoding, so
            // setEncoding must be called before the socket is set to take effect.
            _xmlWriter.setOutputStream(tmpOS, _encoding);
            _xmlReader.setInputStream(tmpIS, _encoding);
            tmpISource = new InputSource(_xmlReader);
        } catch (Exception ex) {
            // Detach both streams on failure so the reader and writer are not left pointing at a
            // socket this object will not keep.
            if (_xmlWriter != null) _xmlWriter.clearOutputStream();
            if (_xmlReader != null) _xmlReader.clearInputStream();

            _err.logMessage(2, 8,
                "setSocket()", "Error creating streams: " + ex);
            return false;
        }

        // check that the reader is ready
        try {
            _xmlReader.ready();
            // resets the timeout on the socket to 0
            socket.setSoTimeout(0);
        } catch (Exception ex) {
            _xmlWriter.clearOutputStream();
            _xmlReader.clearInputStream();

            _err.logMessage(2, 8,
                "setSocket()", "Socket could not be used: " + ex);
            return false;
        }

        // if we made it this far, we can set the values
        _socket = socket;
        _socketIS = tmpIS;
        _iSource = tmpISource;

        return true;
    }

    /**
     * Gets the currently set socket
     * @return set socket (can be null)
     */
    public final Socket getSocket() {
        _err.logMessage(5, 8,
                            "getSocket()", "Returning Socket reference");
        return _socket;
    }

    /**
     * Checks to see whether the set socket is not set (is null).
     * @return socket was not set
     */
    public final boolean isSocketEmpty() {
        return (_socket == null);
    }


    /**
     * Checks to see if data is available on the connection stream.  returns
     * false if any exceptions are thrown
     * @return data is available
     */
    public final boolean isDataAvailable() {
        boolean ret = false;
        try {
            // Any exception, including a null stream when no socket is set, is reported as no data
            // rather than thrown.
            ret = (_socketIS.available() > 0);
        } catch (Exception ex) {}
        return ret;
    }


    /**
     * Checks to see if an connection stream is ready.  An
     * IOException from the XML stream reader closes the stream.
     * @return is ready, false while no socket is set
     */
    public final boolean isReady() {
        if (_xmlReader == null) {
            return false;
        }
        try {
            return _xmlReader.ready();
        } catch (java.io.IOException ex) {
            _err.logMessage(4, 8,
                                "isReady()", "IOException : " + ex);
        }
        // Reached only after an IOException, so a failing reader always closes the whole channel.
        cleanup();
        return false;
    }


    /**
     * Receives one message.  Parses a message from the socket stream.
     * Always call with a timeout to avoid infinite blocking.
     * @param timeout timeout in milliseconds of blocking (0 blocks forever)
     * @return received message (can be null)
     */
    public XSTPMessage receive(int timeout) {
        BaseTreeMessage parseRet = null;

        // setTimeout also checks that a socket and reader exist and calls cleanup() on failure, so
        // a null return here may mean the channel is now closed.
        if (!(setTimeout(timeout))) {
            _err.logMessage(3, 8,
                                    "receive()", "Error setting timeout");
            return null;
        }

        // clear contiguous invalid chars and check for stream end.
        try {
            // The read count is reset before skipping invalid characters, so the size limit is
            // measured per message.
            _xmlReader.resetReadCounter();
            // More than the limit of contiguous invalid characters is signalled as
            // IndexOutOfBoundsException and treated as fatal for the channel.
            _xmlReader.removeInvalid(_invalidCharLimit);
        } catch (IndexOutOfBoundsException ex) {
            _err.logMessage(4, 8,
                                    "receive()",
                                    "Invalid data overflow, closing channel");
            cleanup();
            return null;
        } catch (InterruptedIOException ex) {
            // we hopefully already timed out
            _err.logMessage(5, 8,
                                    "receive()", "Timeout occured: "+ex);
            // A timeout is the normal no-data case and leaves the channel open, unlike the other
            // exceptions here.
            return null;
        } catch (java.net.SocketException ex) {
            _err.logMessage(5, 8,
                                    "receive()",
                                    "Problem with socket, closing channel: "+ex);
            cleanup();
            return null;
        } catch (java.io.IOException ex) {
            _err.logMessage(5, 8,
                                    "receive()",
                                    "Error while checking stream: "+ex);
            cleanup();
            return null;
        } catch (Exception ex) {
            _err.logMessage(4, 8,
                                    "receive()",
                                    "Unknown error while checking stream: "+ex);
            cleanup();
            return null;
        }


        // read data off the stream
        try {
            // if there is data, reset the read counting
            _xmlReader.resetReadCounter();

            // Blocks until a whole document is parsed, the read limit is hit, or the socket
            // timeout set above expires.
            parseRet = _parser.parse(_iSource);

        // parse the message - this blocks until read limit is reached
        // or there is an exception
        } catch (ReadLimitExceeded ex) {
            _err.logMessage(3, 8,
                                "receive()", "Read size limit exceeded, closing channel");
            cleanup();
            return null;
        } catch (java.io.IOException ex) {
            _err.logMessage(3, 8,
                                "receive()", "IO error while parsing documment: " +ex);
            cleanup();
            return null;
        }


        // parseRet is not null if the parse of the document was completed
        // successfully.  This means well-formed and not valid elements.
        if (parseRet == null) {
            // A null result is not fatal by itself; only MAX_NULL_COUNT failures in a row close
            // the channel. The counter is not reset by cleanup(), so it keeps rising past ten if
            // nothing parses.
            _counter++;
            if (_counter == MAX_NULL_COUNT) {
                cleanup();
            }
            return null;
        } else {
            _counter = 0;
        }


        XSTPMessage message = null;
        if (parseRet != null) {
            message = parseRet.createXSTPMessage();
            if (Open3Error.isLevelEnabled(5, 2)) {
                _err.logMessage(5, 2, "receive()",
                    "Received Data:\n" + message);
            }
        }

        return message;
    }


    /**
     * Sends a String of data to the destination socket stream.
     * @param message data to send
     * @return message was sent
     */
    public boolean send(String message) {
        if (Open3Error.isLevelEnabled(5, 2)) {
            _err.logMessage(5, 2, "send()",
                "Sending Data:\n" + message);
        }

        // check that the socket has been set
        if (isSocketEmpty()) {
            _err.logMessage(4, 8,
                "send()",
                "Socket not set - can't send data:\n"
                    + message);
            return false;
        }

        // send the data
        try {
            ((Writer)_xmlWriter).write(message + "\n");
            _xmlWriter.flush();
        } catch (Exception ex) {
            _err.logMessage(4, 8, "send()",
                "Error sending message: " + ex);
            return false;
        }
        return true;
    }


    /**
     * Called on a fatal error - closes the channel and resets the
     * socket, reader and writer.
     */
    public final void cleanup() {
        // Each close is wrapped on its own so one failure, or a field that is already null, does
        // not stop the rest from closing.
        try { _socket.close(); } catch (Exception ex) {}
        try { _socketIS.close(); } catch (Exception ex) {}
        try { _xmlReader.realClose(); } catch (Exception ex) {}
        try { _xmlWriter.close(); } catch (Exception ex) {}

        // Clears every reference so isSocketEmpty() becomes true and the run loop in a subclass
        // ends.
        setSocket(null);
    }


    /**
     * Sets the socket to a given timeout in milliseconds.  0 blocks forever.
     * @param timeout timeout in milliseconds of blocking (0 blocks forever)
     * @return socket was set to timeout
     */
    private boolean setTimeout(int timeout) {

        // Without a socket or reader nothing can be read; cleanup() makes sure the state is fully
        // reset.
        if ((_socket == null) || (_xmlReader == null)) {
            _err.logMessage(4, 8,
                                    "setTimeout()",
                                    "setTimeout called with no socket");
            cleanup();
            return false;
        }

        // check that the socket is ready
        try {
            _xmlReader.ready();
        // this could throw anything, so catch it
        } catch (Exception ex) {
            _err.logMessage(4, 8, "setTimeout()",
                "Exception while checking stream: " + ex);
            cleanup();
            return false;
        }

        // set the timeout
        try {
            // 0 means block forever, as stated in the receive() documentation.
            _socket.setSoTimeout(timeout);
        } catch (Exception ex) {
            _err.logMessage(4, 8, "setTimeout()",
                "Unable to set time-out [" + timeout + "] on port: "
                + ex);
            cleanup();
            return false;
        }

        // if we made it this far, the socket is okay
        return true;
    }

}
