package org.pelrenor.xstp.driver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.XMLStreamReader;
import org.pelrenor.util.XMLStreamWriter;
import org.pelrenor.xstp.base.XSTPDriverInterface;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPPing;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * XSTPBasicDriver provides XSTP message processing. Incoming messages are handled through
 * XSTPMessageListener interfaces.
 * */
public class XSTPBasicDriver extends BaseProtocol 
        implements XSTPDriverInterface {

    private int _readLoopInterval = 3;
    private XSTPMessageListener _listener = null;

    private boolean _stop = false;
    private boolean _onceThru = false;
    private boolean _reportExc = true;

    private final Open3Error _err 
        = new Open3Error("XSTPBasicDriver");

    /**
     * Create an XSTPBasicDriver with no set socket
     */
    public XSTPBasicDriver() {}

    /**
     * Create an XSTPBasicDriver with the provided socket
     * @param socket the socket to use
     */
    public XSTPBasicDriver(Socket socket) {
        super(socket);
    }


    /**
     * Connects to an XSTP server
     * @param host servers host and port are separated by ':'
     * @return connected to server
     */
    public final boolean connectToServer(String host){
        boolean return_value = false;
        Socket socket = null;

        // The last ':' splits host from port, so a host containing colons keeps all but the final
        // one.
        if(host.lastIndexOf(':') == -1){
            _err.logMessage(4, 7, 
                                    "connectToServer()", 
                                    "Malformed URL [" + host + "]: must contain a port");
            throw new IllegalArgumentException("Malformed URL [" + 
                           host+"]: must contain a port");
            
        }

        if (Open3Error.isLevelEnabled(5, 7)) {
            _err.logMessage(5, 7, 
                                    "connectToServer()", 
                                    "Host: ["+
                                        host.substring(0, host.lastIndexOf(':')) 
                                        + "]");
            _err.logMessage(5, 7, 
                                    "connectToServer()", 
                                    "Port: ["+
                                        host.substring(host.lastIndexOf(':') + 1) + "]");
        }

        String address = host.substring(0, host.lastIndexOf(':'));
        int port;

        try{
            // A non-numeric port returns false, unlike a missing colon, which throws.
            port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
        }catch(Exception e){
            _err.logMessage(4, 7, 
                                    "connectToServer()", 
                                    "Invalid URL format");
            return false;
        }

        try
        {
            socket = new Socket(address, port);
            return_value = setSocket(socket);
        }catch(ConnectException ex){
            // socket may be null here if the constructor itself threw; the surrounding catch
            // absorbs that.
            try {socket.close();} catch (Exception ex1) {};
            _err.logMessage(4, 7, 
                                    "connectToServer()", 
                                    "Connect failed to [" + host +"]");
            return return_value;
        }catch(Exception ex){
            try {socket.close();} catch (Exception ex1) {};
            _err.logMessage(3, 7, 
                                    "connectToServer()", 
                                    "Other connection Error: " + ex);
            return return_value;
        }

        if(return_value){
            _err.logMessage(5, 7, 
                                    "connectToServer()", 
                                    "Connected to [" + host + "]");
        }else{
            // setSocket refused the socket, so it is closed here to avoid leaking it.
            try {socket.close();} catch (Exception ex1) {};
        }

        return return_value;
    }


    /**
     * Sets the config for this driver
     * @param schema the config used
     */
    public final void setConfiguration(CoreComponent schema)
            throws XSTPException {

        try{
             try { 
                 // Each setting falls back to its schema default on any error, so one bad value
                 // does not stop the rest from being applied.
                 setInvalidCharLimit(schema.getParam(DriverSchema.INVALID_CHAR_LIMIT).intValue());
             }catch(Exception e){
                  _err.logMessage(3, 7, 
                      "setConfiguration()", 
                      "Invalid char limit was invalid: " + e);
                 setInvalidCharLimit
                    (DriverSchema.INVALID_CHAR_LIMIT.toParam().intValue());             
             }
             try { 
                  setReadSizeLimit(schema.getParam(DriverSchema.READ_SIZE_LIMIT).longValue());
             }catch(Exception e){
                  _err.logMessage(3, 7, 
                      "setConfiguration()", 
                      "Read size limit was invalid: " + e);
                  setReadSizeLimit
                    (DriverSchema.READ_SIZE_LIMIT.toParam().longValue());             
             }
             try { 
                  setMessageParser(schema.getParam(DriverSchema.MESSAGE_PARSER).stringValue());
             }catch(Exception e){
                  _err.logMessage(3, 7, 
                      "setConfiguration()", 
                      "Message parser was invalid: " + e);
                   setMessageParser
                    (DriverSchema.MESSAGE_PARSER.toParam().stringValue());                
             }

            try { 
                setEncoding(schema.getParam(DriverSchema.STREAM_ENCODING).stringValue());
            }catch(Exception e){
                _err.logMessage(3, 7, 
                                        "setConfiguration()", 
                                        "Message encoding was invalid: " + e);
                setEncoding(DriverSchema.STREAM_ENCODING.toParam().stringValue());
            }

            try {
                _readLoopInterval = schema.getParam(DriverSchema.READ_LOOP_INT).intValue();
                // This exception is not a ConfigException, so a negative value is not replaced by
                // the default and propagates out of setConfiguration.
                if (_readLoopInterval < 0) throw new IllegalArgumentException
                                           ("Read loop must be >= 0");
            } catch (ConfigException ex) {
                _err.logMessage(3, 7, 
                                        "setConfiguration()", 
                                        "Read loop int was invalid: " + ex);
                _readLoopInterval = 
                    DriverSchema.READ_LOOP_INT.toParam().intValue();
            }

            // explicitly set the XML stream reader and writer
            try {
                // Throws if a reader or writer is already set, which makes a second call without a
                // reset fail with XSTPException.
                setXMLStreamReader(new XMLStreamReader());
                setXMLStreamWriter(new XMLStreamWriter());
            } catch (Exception ex) {
                throw new XSTPException
                    ("Could not set XML Reader/Writer", ex);
            }

        } catch (ConfigException ex) {
            throw new XSTPException
                ("Default configuration could not be used",ex);
        }

    }

    /**
     * Register listener to receive messages for this connection.
     * @param listener listens for XSTP Messages
     */
    public final void setXSTPMessageListener(XSTPMessageListener listener){
        _listener = listener;
    }


    /**
     * Copy (share) the connection stream from another driver
     * @param driver the driver to copy from
     */
    public final void copyConnection(XSTPDriverInterface driver){
        // Both drivers then use the same socket, and this driver's own reader and writer are
        // attached to its streams.
        setSocket(driver.getSocket());
    }

    /**
     * Indicates whether the driver is ready to receive
     */
    public final boolean isReadyToRecv(){
        boolean ret = true;
        if((_listener == null) || (isSocketEmpty())){
            ret = false;
        }
        return ret;
    }

    /**
     * Gets the name of the transport
     * @return driver name
     */
    public String getTransportName(){
        return "tcp-transport";
    }


    /**
     * Indicate the thread should stop the run loop at the next
     * opportunity.
     */
    public final void stopThread(){
        _stop = true;
    }

    /**
     * @param b true:  run() returns once no message is received or after
     *                 five messages in a row
     *          false: receives until stopThread is called
     *
     * In finite mode, run() simply returns without reporting an exception
     * (the caller must deal with this)
     */
    public void setFiniteRun(boolean b) {
        _onceThru = b;
    }
    
    /**
     *@param b whether to report the closed socket via the driver listener
     *   Default is true.
     */
    public void reportException(boolean b) {
        _reportExc = b;
    }

    
    /**
     * Once called, receives data from transport layer and sends it up the
     * stack to the set XSTP Listener.  Note: stopThread must be invoked to
     * stop execution of this method
     */
    public final void run() {
        XSTPMessage message = null;
        
        int consecutiveNulls = 0;
        
        while (isReadyToRecv() && !_stop) {
            // The configured interval is in tenths of a second: 3 waits 300 ms per receive.
            if ((message = receive(_readLoopInterval * 100)) != null) {
            
                _err.logMessage(5, 7, "run()", 
                    "received message");
                // Despite its name, this counts messages received in a row; finite mode returns
                // after five of them.
                consecutiveNulls++;
        
                try {
                    if (message instanceof XSTPData) {
                        _listener.onXSTPData((XSTPData)message);
                    }else if(message instanceof XSTPInformation){
                        _listener.onXSTPInformation((XSTPInformation)message);
                    }else if(message instanceof XSTPRegistration){
                        _listener.onXSTPRegistration((XSTPRegistration)message);
                    }else if(message instanceof XSTPRequest){
                        _listener.onXSTPRequest((XSTPRequest)message);
                    }else if(message instanceof XSTPPing){
                        // A ping resets the count, so in finite mode run() returns right after a
                        // ping.
                        consecutiveNulls = 0;
                        _listener.onPing(
                            ((XSTPPing)message).getPingValue());
                    } else if (message == null) {
                        consecutiveNulls = 0;
                    } else {
                        _err.logMessage(4, 7, 
                            "run()",
                            "invalid message received:\n" + message);
                    }
                } catch (Exception ex) {
                    _err.logMessage(3, 7, 
                        "run()",
                        "Listener error while processing message: " + ex);
                    StringWriter trace = new StringWriter();
                    ex.printStackTrace(new PrintWriter(trace));
                    _err.logMessage(3, 7, "run()", 
                        trace.toString());
                }
            } else {
                // No message this round (timeout or error); in finite mode this ends run().
                consecutiveNulls = 0;
            }
            
            // In finite mode run() returns here without reporting onException and without clearing
            // _stop.
            if (_onceThru) {
                if (consecutiveNulls == 0) return;
                if (consecutiveNulls >= 5) return;
            }
        }
        // Reached when the socket was closed, no listener is set, or stopThread was called; the
        // loop reports this as a closed socket when a listener is set.
        if (_reportExc && _listener != null) 
            _listener.onException(new Exception("socket closed"));
        // Cleared so the driver can be run again after being stopped.
        _stop = false;
        _err.logMessage(5, 7, "run()", 
            "Thread pausing or stopping");
    }
}
