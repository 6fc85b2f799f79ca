package org.pelrenor.xstp.base;

import java.net.Socket;

import org.pelrenor.xstp.config.CoreComponent;

/**
 * A transport connection that runs on its own thread and delivers incoming messages to an
 * XSTPMessageListener.
 */
public interface XSTPDriverInterface extends Runnable
{
    //--------------- General Utility Methods
    public void copyConnection(XSTPDriverInterface xstpDriverInterface);

    public void setXSTPMessageListener(XSTPMessageListener listener);
    
    /**
     * Returns true when the connection was made.
     */
    public boolean connectToServer(String string);

    public boolean isReadyToRecv();
    
    public boolean isDataAvailable();

    public void cleanup();
    
    //----------------- Initialization Methods
    public boolean setSocket(Socket socket);
    
    
    /**
     * Set the configuration object to be used for this connection.  This is
     * not moved from the original object, but instead values are extracted
     * from the config and used by this driver interface object.
     */
    public void setConfiguration(CoreComponent config)
    throws XSTPException;

    public Socket getSocket();
    
    //----------------- Transport Methods
    /**
     * Returns the name of this implementation (use for printing and logging)
     */
    public String getTransportName();
    
    /**
     * Main occupation - sends an XSTP message over the driver.  This might be
     * over TCP/IP or some other medium.
     */
    public boolean send(String str);
    
    /**
     * Once established, each thread should be stopped when not needed anymore.
     * This allows finite lifetimes for resources.
     */
    public void stopThread();
    
    /**
     * All threads have the possibility of running for a finite run or an
     * infinite run.  This sets that to finite mode.
     */
    public void setFiniteRun(boolean finiteMode);
    
    /**
     * Sets the flag to report exceptions - this is set by associated objects
     * and can be overridden as necessary.
     */
    public void reportException(boolean reporting);
}
// End Interface: XSTPDriverInterface
