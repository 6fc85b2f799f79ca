package org.pelrenor.xstp.modules.transport.tcp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.modules.base.ModuleException;

/**
 * This class deals specifically with managing the sockets connecting to the
 * TCP/IP transport layer. Can handle multiple connections, but is strictly
 * concerned with ensuring that communication with the client is in place.
 */

public class TcpSocketManager
{
    /**
     * The amount of the timeout rate on a single connection to allow for
     * clean closure.
     */
    private static final int WAIT_TIME_MULT = 2;

    /**
     * The resolution on sleep timeout waiting for shutdown
     */
    private static final int WAIT_RES = 100;

    /**
     * The error class
     */
    private Open3Error _err = new Open3Error("TcpSocketManager");

    /**
     * Should we stop?
     */
    private boolean _stop = true;

    /**
     * The ServerSocket we are bound to
     */
    private ServerSocket _serverSocket = null;

    /**
     * The internal server object
     */
    private InternalServer _internalServer = null;

    /**
     * The current config for the class
     */
    private ModuleConfig _config = null;

    /**
     * The port that the socket manager is bound to
     */
    private int _port;

    /**
     * How long should we wait in milliseconds before looping in the accept
     * loop?
     */
    private int _socketLoopTime;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param config The initial configuration.
     * @exception ModuleException Thrown if errors occur binding to
     * the port.
     */

    public TcpSocketManager(ModuleConfig config) throws ModuleException
    {
        this(config, 0);
    }

    /**
     * Constructor
     *
     * @param config The initial configuration.
     * @param offset The port offset added to the configured base port
     * @exception ModuleException Thrown if errors occur binding to
     * the port.
     */

    public TcpSocketManager(ModuleConfig config, int offset) throws
        ModuleException
    {
        // Set the initial config
        _config = config;

        // Populate our required parameters
        try
        {
            _port = config.getParam(
                TcpTransportSchema.PORT_BASE).intValue();
        }
        catch (ConfigException e)
        {
            throw new ModuleException("Module setting [" +
                ((ParamEnumeration)TcpTransportSchema.PORT_BASE).getName() +
                "] is invalid", e);
        }
        try
        {
            _socketLoopTime = config.getParam(
                TcpTransportSchema.SOCKET_LOOP_TIME).intValue();
        }
        catch (ConfigException e)
        {
            throw new ModuleException("Module setting [" +
                ((ParamEnumeration)TcpTransportSchema.SOCKET_LOOP_TIME).
                getName() + "] is invalid", e);
        }

        // Handle the offset
        _port += offset;

        // Set the thread name
        _err.setThread(_port);

        // Try to set the port - fail out if we have to
        setPort(_port);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Server Socket and Port Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the port we are listening on.
     */

    public int getPort()
    {
        return _port;
    }

    /**
     * Sets the port to listen on. If the current port is active, throws an
     * exception.
     *
     * @param port The port to listen on.
     * @exception ModuleException Thrown if the port is already in use and
     * the socket is currently active.
     */

    public void setPort(int port) throws ModuleException
    {
        if (isRunning()) throw new ModuleException(
            "SocketServer is running - must stop to change port");

        // Try to bind to the new port
        ServerSocket ss = null;
        try
        {
            ss = new ServerSocket(port);
        }
        catch (IOException e)
        {
            throw new ModuleException(
                "Could not obtain SocketServer instance - port may be in use",
                e);
        }

        // Set the timeout
        try
        {
            // With the accept timeout set, the accept loop wakes every _socketLoopTime ms to check
            // its stop flag. A value of 0 would block accept forever and make a clean stop
            // impossible.
            ss.setSoTimeout(_socketLoopTime);
        }
        catch (SocketException e)
        {
            try
            {
                // The new socket is closed if setup fails, so a failed setPort does not hold the
                // port bound.
                ss.close();
            }
            catch (Exception ex)
            {
            }
            _err.logMessage(3, 9,
                "Could not set socket server timeout: " + e);
            throw new ModuleException("Could not set socket server timeout", e);
        }

        // Switch ports and threads
        _port = port;
        // The port is switched only after the new socket is fully configured, so a failure leaves
        // the old port and socket in place.
        _err.setThread(_port);

        // Close the old one
        try
        {
            if (_serverSocket != null) _serverSocket.close();
        }
        catch (IOException e)
        {
            _err.logMessage(3, 9,
                "Could not close old ServerSocket - may cause problems: " + e);
            // This is harmless because the assignment below overwrites the field anyway.
            _serverSocket = null;
        }

        // Assign the new one
        _serverSocket = ss;
    }

    /**
     * Returns the current number of active connections being managed by
     * the socket manager - this is effectivley a 'busy factor' for the
     * transport. Note that this should only be considered a rough factor
     * as the state changes quickly.
     */

    public int getBusyFactor()
    {
        if ((_internalServer == null) || !_internalServer.isRunning()) return 0;
        return _internalServer.getConnectionCount();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Management methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns true if the socket manager is running, false otherwise.
     */

    public boolean isRunning()
    {
        return ((_internalServer != null) && _internalServer.isRunning());
    }

    /**
     * Starts the end-point. Starts the manager - spawns a thread to loop
     * and manages the ClientConnection objects. Does nothing if the manager
     * is already active.
     *
     * @exception ModuleException Thrown if the manager can't be started due to
     * a configuration problem.
     */

    public synchronized void startSocketManager() throws
        ModuleException
    {
        // Make sure we aren't running
        if (isRunning()) return;

        // Start up the manager
        _internalServer = new InternalServer(this, _serverSocket);
        _internalServer.setName("TcpSocketManager");
        // The running flag is set inside run(), so isRunning stays false until the thread has
        // actually started. Callers poll for it.
        _internalServer.start();
    }

    /**
     * Stops the end-point if it is running. Does nothing if the endpoint isn't
     * running.
     *
     * @exception ModuleException Thrown if an internal stoppage error occurs.
     */

    public synchronized void stopSocketManager() throws ModuleException
    {
        // Check to see if we're running and that we even have an object
        if (!isRunning()) return;

        // Tell the loop to shut down
        _internalServer.shutdown();

        // Wait the designated period of time
        // The divide is done to get the interval based on the WAIT_RES
        for (int i = 0; (i < (_socketLoopTime * WAIT_TIME_MULT / WAIT_RES)) &&
            _internalServer.isRunning(); i++)
        {
            try
            {
                Thread.sleep(WAIT_RES);
            }
            catch (Exception e)
            {
            }
        }

        // Check to see if it is still running
        if (_internalServer.isRunning())
        {
            // Couldn't shutdown the socket!
            throw new ModuleException(
                "Timeout waiting for socket manager to shutdown - " +
                "state unknown");
        }
    }

    /**
     * Closes the manager.
     */

    public synchronized void close()
    {
        // No need to catch any errors - they aren't hard errors
        try
        {
            stopSocketManager();
        }
        catch (Exception e)
        {
        }
        try
        {
            // Closing the socket makes a blocked accept fail. The run loop then exits through its
            // error branch if it has not already stopped.
            _serverSocket.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            // This is null if the manager was never started; the exception is swallowed along with
            // everything else.
            _internalServer.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Finalize - makes sure the socket is closed.
     */

    public void finalize() throws Throwable
    {
        close();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Nested classes
    ///////////////////////////////////////////////////////////////////////////

    private static class InternalServer extends Thread
    {
        /**
         * The socket we are bound to
         */
        private ServerSocket _serverSocket = null;

        /**
         * The current run and stop states
         */
        private boolean _started = false;
        private boolean _shouldStop = false;

        /**
         * The manager that we use
         */
        private ClientConnectionManager _manager = null;

        /**
         * The container class
         */
        private final TcpSocketManager socketManager;

        /**
         * Constructor
         */

        public InternalServer(TcpSocketManager sm, ServerSocket socket) throws
            ModuleException
        {
            socketManager = sm;
            _serverSocket = socket;
            // Each server thread has its own connection manager, so stopping one server and
            // starting a new one gives fresh worker pools and client ID lists.
            _manager = new ClientConnectionManager(sm._config);
        }

        public boolean isRunning()
        {
            return _started;
        }

        public int getConnectionCount()
        {
            return _manager.getConnectionCount();
        }

        public void close()
        {
            shutdown();
            _manager.shutdown();
        }

        public void shutdown()
        {
            // A stop request before run() has started is ignored, so the thread can still start
            // and run even though a stop was asked for.
            if (isRunning() == false) return;
            _shouldStop = true;
        }

        public void run()
        {
            _started = true;
            Socket s = null;

            // Loop for socket connections
            if (Open3Error.isLevelEnabled(5, 1))
            {
                Open3Error.logMessage(5, 1, "TcpSocketManager.InternalServer",
                    "run()", "TCP Socket Manager Started on Port [" +
                    _serverSocket.getLocalPort() + "]");
            }
            socketManager._err.logMessage(5, 3, "run()", "Entering run loop");
            while (!_shouldStop)
            {
                // Get a socket connection
                try
                {
                    // A timeout after _socketLoopTime ms comes back as SocketTimeoutException, an
                    // InterruptedIOException, and just loops to re-check the stop flag.
                    s = _serverSocket.accept();
                }
                catch (InterruptedIOException ioe)
                {
                    // Timed out, loop
                    continue;
                }
                catch (Exception e)
                {
                    Open3Error.logMessage(1, 8,
                        "TcpSocketManager.InternalServer", "run()",
                        "Connection Failed - stopping server: " + e);
                    // Any other accept failure, including the socket being closed, ends the thread
                    // and resets _started, so isRunning reports false.
                    _started = false;
                    return;
                }

                // Got the connection, manage the socket
                try
                {
                    // If a connection is refused, only the socket is closed here; the loop keeps
                    // accepting.
                    if (s != null) _manager.manageConnection(s);
                }
                catch (ModuleException me)
                {
                    Open3Error.logMessage(3, 8,
                        "TcpSocketManager.InternalServer", "run()",
                        "Could not handle socket connection - dropping: " + me);
                    try
                    {
                        s.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (Open3Error.isLevelEnabled(5, 1))
            {
                Open3Error.logMessage(5, 1, "TcpSocketManager.InternalServer",
                    "run()", "TCP Socket Manager Stopped on Port [" +
                    _serverSocket.getLocalPort() + "]");
            }
            // The flags are reset so that a later start on a new server reports state correctly.
            _shouldStop = false;
            _started = false;
        }
    } /* End static nested class InternalServer */
}
