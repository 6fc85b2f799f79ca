/*
 * Loads one driver class by name twice. The receive instance runs on its own Thread, and the send
 * instance is given the receive side's connection through copyConnection, so sending never goes
 * through the receiving object. Setup must follow an order: setDriver first, then setURL or
 * setSocket and setXSTPMessageListener, then start. The setters refuse to act once a receive
 * thread is held. Properties are kept here and pushed to whichever driver instances are loaded.
 * getSocket and close call stop and clear the thread reference, so the driver can be set up again.
 */
package org.pelrenor.xstp.driver;

import java.net.Socket;
import java.util.Properties;

import javax.jms.Message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.XSTPDriverInterface;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPMessage;

/**
 * The XSTPDriver seperates the sending and receiving of XML messages.
 * The driver sends XML messages as the notified object is executed in
 * the receiver thread, but is registered with the driver. This allows
 * servers to receive requests at the same time as sending responses
 * without worrying about synchronization or connection occupation from
 * another thread. The Server and Client objects must still deal with
 * threads neatly as requests and responses exist in the same XML
 * structure.
 *
 * If getting the final message on one connection, or changing guns
 * in mid-stream is a need of the server, the socket can be retrieved.
 * This will stop the receiver thread.
 *
 */

public class XSTPDriver
{
    /**
     * Runs as the body of _recvThread, so the loaded class must be usable as a Runnable; it also
     * holds the connection that the send instance copies.
     */
    private XSTPDriverInterface _recvMessaging = null;
    private XSTPDriverInterface _sendMessaging = null;
    /**
     * Stays null until the first start(); while it is non-null, even after the thread has ended,
     * setDriver, setURL and setXSTPMessageListener refuse to act.
     */
    private Thread _recvThread = null;
    private Open3Error _err = new Open3Error();
    /**
     * Kept so that drivers loaded by a later setDriver receive the same properties as the ones
     * already loaded.
     */
    private Properties _commProps = new Properties();

    public XSTPDriver() throws XSTPException
    {
        _err.setClassName("XSTPDriver");
    }

    public XSTPDriver(String driverName, String url, XSTPMessageListener listener)
        throws XSTPException
    {
        // Order matters: setURL and setXSTPMessageListener fail while no driver is loaded, so the
        // driver is set first, and the first failing step logs and throws.
        this();
        if (!setDriver(driverName))
        {
           String msg = "Unable to load driver";
           _err.logMessage(4,
                           7,
                           "XSTPDriver()",
                           msg);
           throw new XSTPException(msg);
        }
        
        else if (!setURL(url))
        {
           String msg = "Unable to set URL";
           _err.logMessage(4,
                           7,
                           "XSTPDriver()",
                           msg);
           throw new XSTPException(msg);
        }

        else if (!setXSTPMessageListener(listener))
        {
            String msg = "Unable to set listener";
            _err.logMessage(4,
                            7,
                            "XSTPDriver()",
                            msg);
            throw new XSTPException(msg);
        }
   }

    public boolean setSocket(Socket sock)
    {
        boolean rc = true;
        
        // The receive instance takes the socket first and the send instance then copies that
        // connection; getSocket passes null here to detach it.
        if (_recvMessaging.setSocket(sock))
        {
            _sendMessaging.copyConnection(_recvMessaging);
        }

        else
        {
            _err.logMessage(3,
                            7,
                            "setSocket()",
                            "Problem setting socket");
            rc = false;
        }
        
        return(rc);
    }
    
    public Socket getSocket()
    {
        // The thread reference is cleared so the setters work again and the next start() builds a
        // new Thread; the socket is read before setSocket(null) replaces it.
        stop();
        _recvThread = null;
        Socket sock = _recvMessaging.getSocket();
        setSocket(null);

        return(sock);
    }
    
    public boolean setDriver(String driverName)
    {
        boolean rc = true;
        
        if (_recvThread != null)
        {
            rc = false;
            _err.logMessage(4,
                            7, 
                            "setDriver()",
                            "Receive thread already started");
        }
        
        else
        {
            _err.logMessage(5,
                            7, 
                            "setDriver()",
                            "Loading Driver: [" + driverName + "]");
            try
            {
                // Two separate instances come from the same class. newInstance needs a public
                // no-argument constructor, and any failure, including a class that is not an
                // XSTPDriverInterface, is caught and returns false.
                _recvMessaging = (XSTPDriverInterface) Class.forName(driverName).newInstance();
                _sendMessaging = (XSTPDriverInterface) Class.forName(driverName).newInstance();

               // send the properties on
               _recvMessaging.setProperties(_commProps);
               _sendMessaging.setProperties(_commProps);
            }

            catch(Exception e)
            {
                rc = false;
                _err.logMessage(3,
                                7, 
                                "setDriver()",
                                "Unable to load driver: " + e);
            }
        }
         
        return(rc);
    }

    public boolean setURL(String url)
    {
        boolean rc = true;
        
        if ((_recvMessaging == null) || (_recvThread != null))
        {
            rc = false;
            _err.logMessage(4,
                            7, 
                            "setURL()",
                            "Connection already started");
        }
        
        else
        {
            // Only the receive instance connects; the send instance then takes that connection
            // through copyConnection.
            if (_recvMessaging.connectToServer(url)) {_sendMessaging.copyConnection(_recvMessaging);}

            else
            {
                rc = false;
                _err.logMessage(3,
                                7, 
                                "setURL()",
                                "Unable to set connection");
            }
        }
         
        return(rc);
    }

    public boolean setXSTPMessageListener(XSTPMessageListener listener)
    {
        boolean rc = true;
        
        if ((_recvMessaging == null) || (_recvThread != null))
        {
            rc = false;
            _err.logMessage(4,
                            7, 
                            "setXSTPMessageListener()",
                            "Connection already started");
        }

        else
        {_recvMessaging.setXSTPMessageListener(listener);}
         
        return(rc);
    }

    /**
     * The reference is stored as given and handed to each loaded driver.
     */
    public void setProperties( Properties props )
    {
       // first save them
       _commProps = props;
       
       // send them down the driver chain
       if( _recvMessaging != null )
       {_recvMessaging.setProperties( _commProps );}
       if( _sendMessaging != null )
       {_sendMessaging.setProperties( _commProps );}
    }
    
    /**
     * Tree and XSTP messages are sent as unformatted XML and JMS messages as their toString text.
     * Each send needs setDriver to have succeeded first, since _sendMessaging is used without a
     * check.
     */
    public boolean send(BaseTreeMessage msg)
    {return(_sendMessaging.send(msg.getXML(true)));}

    public boolean send(XSTPMessage msg)
    {return(_sendMessaging.send(msg.getXML(true)));}

    public boolean send(Message msg)
    {return(_sendMessaging.send(msg.toString()));}

    public boolean send(String msg)
    {return(_sendMessaging.send(msg));}
    
    public boolean isReady()
    {return((_recvMessaging != null) && (_recvMessaging.isReadyToRecv()));}

    public void stop()
    {
        if ((_recvThread != null) && (_recvThread.isAlive()))
        {_recvMessaging.stopThread();}
    }
        
    /**
     * Creates the Thread only when none is held. A Thread that has already run cannot be started
     * again, so after stop() a restart needs getSocket() or close() to clear _recvThread first;
     * otherwise the start failure becomes an XSTPException.
     */
    public void start() throws XSTPException
    {
        // A thread that is already running is only logged, not treated as an error.
        if ((_recvThread != null) && (_recvThread.isAlive()))
        {
            _err.logMessage(4,
                            7, 
                            "start()",
                            "thread is already running");
        }

        else if ((_recvMessaging == null) || (!_recvMessaging.isReadyToRecv()))
        {
            String msg = "receive driver not ready";
            _err.logMessage(4,
                            7, 
                            "start()",
                            "receive driver not ready to start");
            throw new XSTPException(msg);
        }

        else
        {
            if (_recvThread == null)
            {
                // create the receive thread on first start
                _recvThread = new Thread(_recvMessaging,
                                         "receive thread [" + System.currentTimeMillis() + "]");
            }

            try
            {_recvThread.start();}

            catch(Exception e)
            {
                String msg = "unable to start receive driver thread";
                _err.logMessage(3,
                                7, 
                                "start()",
                                "unable to start thread: " + e);
                throw new XSTPException(msg);
            }
        }
    }

    /**
     * Each cleanup is guarded on its own, so a failure in the send driver still lets the receive
     * driver clean up; clearing _recvThread allows setup and start again.
     */
    public void close()
    {
        // Stop thread
        stop();
        
        // Cleanup send driver
        try {_sendMessaging.cleanup();} catch (Exception e){}

        // Cleanup receive driver
        try {_recvMessaging.cleanup();} catch (Exception e){}

        _recvThread = null;
    }
}
