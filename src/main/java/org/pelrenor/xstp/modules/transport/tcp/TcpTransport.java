package org.pelrenor.xstp.modules.transport.tcp;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.XSTPDriverInterface;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.driver.DriverSchema;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.NoOpModuleBase;
import org.pelrenor.xstp.modules.base.Transport;

/**
 * This class implements a TCP/IP transport. It communicates with clients via
 * TCP/IP sockets on specified ports.
 */

public class TcpTransport extends NoOpModuleBase implements Transport
{
	/**
	 * The generic name for this module
	 */
	public static final String GENERIC_NAME = "tcp-transport";

    /**
     * The error object
     */
    private Open3Error _err = new Open3Error("TcpTransport");

    /**
     * Is the transport currently active?
     */
    private boolean _state = true;

    /**
     * The socket manager for the object
     */
    private TcpSocketManager _socketManager = null;
    
    /**
     * The current module configuration
     */
    private ModuleConfig _config = new ModuleConfig();

    // //////////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Generic Constructor
     */

    public TcpTransport()
    {
    	// Only the module name is set up here. The socket manager is created lazily in onInit or
    	// setModuleConfig.
    	super(GENERIC_NAME);
    	
        _err.logMessage(5, 9, "TcpTransport()", "TcpTransport module created");
    }

    // //////////////////////////////////////////////////////////////////////////
    // Module Interface Methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Kills the module
     * 
     * @exception ModuleException
     *                Thrown if there is a problem closing the module down.
     */

    public void onDestroy() throws ModuleException
    {
        _err.logMessage(5, 9, "onDestroy()","Destroy notification");

        // Set state so no more requests come in
        _state = false;

        // Close our open ports
        synchronized (this)
        {
            // This throws NullPointerException if the module was never initialised or was already
            // destroyed, because _socketManager is null then.
            _socketManager.stopSocketManager();
            _socketManager.close();
            _socketManager = null;
        }
    }

    /**
     * Initilizes the module
     * 
     * @exception ModuleException
     *                Thrown if there is a problem configuring and loading the
     *                module.
     */

    public void onInit() throws ModuleException
    {
        _err.logMessage(5, 9, "onInit()","Init notification");

        // Make sure we are able to run
        if (!checkState()) throw new ModuleException(
            "Internal state doesn't allow operation");

        // Dynamically load the driver for the core
        String driver = null;
        try
        {
            CoreComponent cc = _config
                .getCoreComponent(TcpTransportCoreComp.DRIVER.toString());
            if (cc == null)
            {
                // With no driver component configured, a fresh component is used, so the driver
                // name comes from its default parameter value.
                cc = new CoreComponent(TcpTransportCoreComp.DRIVER.toString());
            }
            driver = cc.getParam(
                DriverSchema.DRIVER_NAME).stringValue();
            // The instance is created only to check that the driver class can be loaded; it is not
            // kept.
            XSTPDriverInterface xdi = (XSTPDriverInterface) (Class
                .forName(driver).newInstance());
        } 
        catch (Exception e)
        {
            throw new ModuleException("Driver [" + driver + "] could not " +
                "be loaded: " + e.getMessage());
        }

        // Now create the internal server
        synchronized (this)
        {
            // Create the socket manager
            if (_socketManager == null)
            {
                // This binds the configured port right away. A second onInit reuses the existing
                // manager.
                _socketManager = new TcpSocketManager(_config);
            }

            // Next, try to start the socket manager
            _socketManager.startSocketManager();

            /**
             * Give it ten seconds to come up - if it's not running by then, we
             * could have a problem
             */
            for (int i = 0; (i < 100) && (!_socketManager.isRunning()); i++)
            {
                try
                {
                    Thread.sleep((long) 100);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Assigns a new module configuration
     * 
     * @exception ModuleException
     *                Thrown if the configuration object is not appropriate for
     *                the module, or if the configuration can not be assigned to
     *                a running module.
     */

    public void setModuleConfig(ModuleConfig mc) throws ModuleException
    {
        // Make sure we are able to run
        if (!checkState()) throw new ModuleException(
            "Internal state doesn't allow operation");

        // Set the config
        synchronized (this)
        {
            if (_socketManager != null)
            {
                _err.logMessage(5, 9,
                    "setModuleConfig()","Reseting socket manager due to " +
                    "potential config changes");
                // This throws if the old server does not stop in time, in which case the config is
                // left unchanged.
                _socketManager.stopSocketManager();
                _socketManager.close();
                // The config is cloned so that later changes made by the caller do not affect the
                // running transport.
                _config = (ModuleConfig)mc.clone();
                _socketManager = new TcpSocketManager(_config);
                _socketManager.startSocketManager();
            }
            else
            {
                _config = (ModuleConfig)mc.clone();
            }
        }
    }
    
    /**
     * Returns a copy of the current module configuration being used.
     */
    
    public ModuleConfig getModuleConfig()
    {
    	return (ModuleConfig)_config.clone();
    }

    /**
     * Returns true if the module is ready to run and accept requests, false
     * otherwise.
     */

    public boolean checkState()
    {
        return _state;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Transport Interface methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Returns the port the transport is listening on, or -1 if there is no
     * socket manager.
     */

    public int getPort()
    {
        if (_socketManager != null)
        {
            return _socketManager.getPort();
        }
        return -1;
    }

    /**
     * Returns a number indicating how busy the transport is, expressed as the
     * number of connections currently managed.
     */

    public int getBusyFactor()
    {
        // This throws NullPointerException if the module was never initialised or was destroyed.
        return _socketManager.getBusyFactor();
    }

    /**
     * Drops all the current connections from the transport. New connections
     * are still allowed to come in. Throws an exception if the disconnect
     * fails.
     */

    public void dropConnections() throws ModuleException
    {
        // Kill the old one and start a new one
        _socketManager.stopSocketManager();
        _socketManager.close();
        // The new manager rebinds the same configured port; the old socket was closed just above.
        _socketManager = new TcpSocketManager(_config);
        _socketManager.startSocketManager();
    }
}
