package org.pelrenor.xstp.driver;

import java.net.Socket;

import javax.jms.Message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.XSTPDriverInterface;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPMessage;

/**
 * a class to receive XSTP messages via sockets
 */
public class XSTPDriver
{
    /**
     * Two driver instances of the same class are loaded: this one runs in the receive thread, and
     * the send instance shares its connection through copyConnection.
     */
    private XSTPDriverInterface _recvMessaging = null;  // instance for receiving data
    private XSTPDriverInterface _sendMessaging = null;  // instance for sending data
    private Thread _recvThread = null;  // thread used by driver

    private Open3Error _err = new Open3Error();

    private CoreComponent _config = new CoreComponent();
    private boolean _inShortRun = false;

    private Object _readLock = new Object();

    /**
     * create a new XSTP Driver, with no parameters
     */
    public XSTPDriver() throws XSTPException
    {
        _err.setClassName("XSTPDriver");
    }

    /**
     * set the socket for this driver to use - used by a listener,
     * the configuration must be set before calling this
     * @param s Socket to use
     * @return boolean indicating success or failure
     * @see #setURL( String )
     * @see #setXSTPMessageListener( XSTPMessageListener )
     */
    public boolean setSocket(Socket s)
    {
        // Throws NullPointerException if setConfiguration has not loaded a driver first; unlike
        // setURL, this method does not check for null.
        if (_recvMessaging.setSocket(s))
        {
            // The send driver is given the same connection only after the receive side accepts the
            // socket, so a failed socket leaves the send side unchanged.
            _sendMessaging.copyConnection(_recvMessaging);
            return true;
        }
        else
        {
            _err.logMessage( 3, 7, "setSocket()", "Problem setting socket" );
            return false;
        }
    }

    /**
     * return the socket associated with a driver
     * @return the Socket used by the receiving driver
     */
    public Socket getSocket()
    {
        return _recvMessaging.getSocket();
    }

    /**
     * return the type of the transport layer used by the driver
     * (example: a tcp driver would return "socket")
     */
    public String getTransportName()
    {
        if (_recvMessaging != null)
        {
            return _recvMessaging.getTransportName();
        }
        else
        {
            return null;
        }
    }

    /**
     * set the url for this driver and connect the driver to it
     * @param url String url to be used for connection
     * @return boolean indicating success or failure
     * @see #setSocket( Socket )
     */
    public boolean setURL( String url )
    {
        // A URL is accepted only before the receive thread exists; once start() has created it,
        // even a stopped thread blocks a new connection until close() clears it.
        if (_recvMessaging != null && _recvThread == null)
        {
            if (_recvMessaging.connectToServer( url ))
            {
                // The receive driver makes the connection, and the send driver then takes over
                // that connection, so both drivers talk to the same server.
                _sendMessaging.copyConnection(_recvMessaging);
                return true;
            }
            else
            {
                _err.logMessage( 3, 7, "setURL()", "Unable to set connection" );
                return false;
            }
        }
        else
        {
            _err.logMessage( 4, 7, "setURL()", "Connection already started" );
            return false;
        }
    }

    /**
     * set the listener class that is to be notified when
     * messages are ready
     * @param listener XSTPMessageListener
     */
    public boolean setXSTPMessageListener( XSTPMessageListener listener )
    {
        if ( _recvMessaging == null )
        {
            _err.logMessage( 4, 7, "setXSTPMessageListener()", "configuration must be set prior to listener" );
            return false;
        }

        // The listener is fixed once the receive thread exists, because the running driver may
        // already be delivering messages to the current listener.
        if ( _recvThread != null )
        {
            _err.logMessage( 4, 7, "setXSTPMessageListener()", "Connection already started" );
            return false;
        }

        _recvMessaging.setXSTPMessageListener(listener);
        return true;
    }

    /**
     * provide the driver with a configuration, the configuration
     * names the driver class to be loaded
     * @param conf CoreComponent that holds driver configuration param
     * @exception XSTPException if the driver name is invalid or the
     *     driver cannot be loaded
     */
    public void setConfiguration (CoreComponent conf) throws XSTPException
    {
        String driver_name = null;

        try
        {
            // A missing or badly typed driver name comes back as ConfigException and is wrapped
            // here, so callers only have to handle XSTPException.
            driver_name = conf.getParam( DriverSchema.DRIVER_NAME ).stringValue();
        }
        catch (ConfigException cfge)
        {
            throw new XSTPException("Module setting ["+DriverSchema.DRIVER_NAME.getName()+"] is invalid",cfge);
        }

        // Loading replaces both driver instances, so any socket, URL or listener set before this
        // call is lost; configuration must come first.
        if (!setDriver( driver_name ))
        {
            throw new XSTPException("Could not load driver ["+driver_name+"]");
        }

        // The configuration is stored only after a driver loads, so a failed load keeps the
        // previous configuration.
        _config = conf;
        if (_recvMessaging != null) _recvMessaging.setConfiguration(_config);
        if (_sendMessaging != null) _sendMessaging.setConfiguration(_config);

        return;
    }

    /**
     * send a data message over the channel
     * @param msg BaseTreeMessage message intsance being sent
     * @return boolean indicating succes or failure
     */
    public boolean send(BaseTreeMessage msg)
    {
        // Messages are sent in dense XML, with no indentation or newlines between elements.
        return _sendMessaging.send(msg.getXML(true));
    }

    /**
     * send a data message over the channel
     * @param msg XSTPMessage message intsance being sent
     * @return boolean indicating succes or failure
     */
    public boolean send(XSTPMessage msg)
    {
        return _sendMessaging.send(msg.getXML(true));
    }

    /**
     * send a data message over the channel
     * @param msg Message instance being sent
     * @return boolean indicating succes or failure
     */
    public boolean send(Message msg)
    {
        // The JMS message is sent as whatever its toString() returns; no XML rendering is done
        // here.
        return _sendMessaging.send(msg.toString());
    }

    /**
     * send a data message over the channel
     * @param msg String message is XML string
     * @return boolean indicating succes or failure
     */
    public boolean send(String msg)
    {
        return _sendMessaging.send(msg);
    }

    /**
     * return a boolean indicating if driver is currently
     * ready to send/receive messages
     */
    public boolean isReady()
    {
        // Only the receive driver is checked, so a send-only problem does not show up here.
        return ( _recvMessaging != null &&
                _recvMessaging.isReadyToRecv() );
    }

    /**
     * return a boolean indicating if there is data waiting
     */
    public boolean isDataAvailable()
    {
        return ( isReady() && _recvMessaging.isDataAvailable());
    }

    /**
     * return a boolean to indicate if this driver can access the
     * specified resource
     * @param resource String with resource name
     * @return boolean access / noacess
     */
    public boolean canAccess(String resource)
    {
        int aclArea = -1;
        String transport = null;

        if (_recvMessaging == null)
        {
            // Access depends on the transport name, so without a loaded driver there is no area to
            // check.
            throw new IllegalStateException("Messaging driver must be defined");
        }

        transport = getTransportName();
        // The transport name, such as "socket", picks the security area used for the ACL lookup.
        aclArea = ResourceManagerDriver.getSecurity().getArea(transport);

        return ResourceManagerDriver.getSecurity().checkACL(resource, aclArea);
    }

    /**
     * stop the execution of the driver
     */
    public void stop()
    {
        if (_recvThread != null)
        {
            // Stopping only signals the receive driver. This method neither joins the thread nor
            // clears the thread reference; close() clears it.
            if (_recvThread.isAlive()) _recvMessaging.stopThread();
        }
    }

    /**
     * start the execution of the driver
     */
    public void start() throws XSTPException
    {
        // A thread that has finished can be started again only after close() has cleared it.
        // Thread.start on a dead thread throws, and that is reported as XSTPException below.
        if (_recvThread != null)
        {
            if (_recvThread.isAlive())
            {
                _err.logMessage( 4, 7, "start()", "thread is already running" );
                return;
            }
        }

        if (_recvMessaging == null ||
                !_recvMessaging.isReadyToRecv() )
        {
            _err.logMessage( 4, 7, "start()", "receive driver not ready to start" );
            throw new XSTPException("receive driver not ready");
        }

        if (_recvThread == null)
        {
            // The creation time is put in the thread name so that receive threads from different
            // drivers can be told apart in logs.
            _recvThread = new Thread( _recvMessaging , "receive thread ["+System.currentTimeMillis()+"]" );
        }
        try
        {
            // Infinite mode: the receive driver keeps reading until stopThread is called.
            _recvMessaging.setFiniteRun(false);
            _recvThread.start();
        }
        catch (Exception e)
        {
            _err.logMessage( 3, 7, "start()", "unable to start thread: "+e );
            throw new XSTPException("unable to start receive driver thread");
        }
    }

    /**
     * run this instance in finite mode: run the receive driver in
     * the calling thread, and don't return until it finishes
     */
    public void shortRun() throws XSTPException
    {
        // A finite run is refused while the receive thread is alive, because both would read from
        // the same driver.
        if ( _recvThread != null )
        {
            if ( _recvThread.isAlive() )
            {
                _err.logMessage( 4, 7, "shortRun()", "receive driver has been started - cannot run once" );
                throw new XSTPException("Receive thread has been started, cannot run once");
            }
        }

        if (_recvMessaging != null && _recvMessaging.isReadyToRecv() )
        {
            try
            {
                _recvMessaging.setFiniteRun(true);
                // run() is called directly, so the caller's thread blocks until the finite run
                // ends.
                _recvMessaging.run();
            }
            catch (Exception e)
            {
                _err.logMessage( 3, 7, "shortRun()", "driver threw exception: "+e );
                throw new XSTPException("Exception during driver run: "+e);
            }
        }
        else
        {
            // A driver that is not ready is only logged and the method returns normally, whereas
            // start() throws in the same case.
            _err.logMessage( 5, 7, "shortRun()", "receive driver not ready to run" );
        }
    }

    /**
     * call this when using this instance to make sure it is closed
     * properly if using additional threads / sockets
     */
    public void close()
    {
        stop();
        try
        {
            // Exception reporting is turned off before cleanup, so closing the connection does not
            // report errors that the close itself causes.
            _sendMessaging.reportException(false);
            _recvMessaging.reportException(false);
        }
        catch (Exception e) { };
        // Each cleanup has its own try block, so a failure in the send driver still lets the
        // receive driver clean up.
        try { _sendMessaging.cleanup(); } catch (Exception e2) {};
        try { _recvMessaging.cleanup(); } catch (Exception e2) {};
        // Clearing the thread reference allows setURL, setDriver and start to be used again.
        _recvThread = null;
    }

    /**
     * given a classname, load a new driver
     * @param classname class to load - class must implement
     *     XSTPDriverInterface
     * @return a boolean indicating if driver was loaded.
     * @see XSTPDriverInterface
     */
    private boolean setDriver( String classname )
    {
        if ( _recvThread != null )
        {
            _err.logMessage( 4, 7, "setDriver()", "Receive thread already started" );
            return false;
        }
        _err.logMessage( 5, 7, "setDriver()", "Loading Driver: ["+classname+"]" );
        try
        {
            // Two separate instances are made from the same class name; the class must have a
            // public no-argument constructor.
            _recvMessaging = (XSTPDriverInterface) Class.forName(classname).newInstance();
            _sendMessaging = (XSTPDriverInterface) Class.forName(classname).newInstance();
            return true;
        }
        catch (Exception e)
        {
            _err.logMessage( 3, 7, "setDriver()", "Unable to load driver: "+e );
            return false;
        }
    } //setDriver()
} // XSTPDriver
